/*
 * Scanning starts from onCreate: with the camera permission the scanner starts at once, otherwise
 * after onRequestPermissionsResult grants it. startCamera sets the scanner library's settings from
 * the intent's extras through static calls and then hands each preview frame from CameraHelper to
 * decode. decode reports the first code it reads and sets _found, so any frames that arrive before
 * finish takes effect set no second result.
 */
package com.teldefen.mdinativeshelllib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.dravonor.barcodescanner.CameraHelper;
import com.manateeworks.BarcodeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

/**
 * Scans one barcode for the Cordova plug-in: the camera preview through CameraHelper, each frame
 * decoded with the intent's settings (direction, effortLevel, scanArea*, formats). Finishes with
 * the extras "result" and "format" for the first code found, or RESULT_CANCELED when left or when
 * the camera permission is refused.
 */
public class BarcodeCaptureActivity extends Activity {

	// format names in the config, in the order of their library code masks
	private static final List<String> FORMATS = Arrays.asList("QR_CODE", "DATA_MATRIX", "EAN_13", "PDF_417", "ITF");
	/**
	 * MASKS[i] belongs to FORMATS.get(i): startCamera indexes both lists with one counter, so they
	 * must keep the same length and order.
	 */
	private static final int[] MASKS = {BarcodeScanner.MWB_CODE_MASK_QR, BarcodeScanner.MWB_CODE_MASK_DM,
			BarcodeScanner.MWB_CODE_MASK_EANUPC, BarcodeScanner.MWB_CODE_MASK_PDF, BarcodeScanner.MWB_CODE_MASK_25};

	private static final int CAMERA_REQUEST_ID = 1;

	/**
	 * Set by the first frame that yields a result and never reset, so only one result is set per
	 * activity.
	 */
	private boolean _found = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the permission, the camera waits for onRequestPermissionsResult.
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
		else requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_ID);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != CAMERA_REQUEST_ID) return;
		// An empty grantResults, as when the request is interrupted, counts as a refusal.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCamera();
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/** A new camera surface each time, so that CameraHelper's callback sees it being created. */
	private void startCamera() {
		SurfaceView cameraView = new SurfaceView(this);
		setContentView(cameraView);

		Intent intent = getIntent();
		// The result type and init run before the direction, level, scan areas and active codes
		// are set.
		BarcodeScanner.MWBsetResultType(BarcodeScanner.MWB_RESULT_TYPE_MW);
		BarcodeScanner.MWBinit(this);
		String direction = intent.getStringExtra("direction");
		// Any other value, or no extra, scans in all directions.
		BarcodeScanner.MWBsetDirection("horizontal".equals(direction) ? BarcodeScanner.MWB_SCANDIRECTION_HORIZONTAL
				: "vertical".equals(direction) ? BarcodeScanner.MWB_SCANDIRECTION_VERTICAL : BarcodeScanner.MWB_SCANDIRECTION_OMNI);
		// effortLevel arrives as text; a non-numeric value makes parseInt throw here.
		if (intent.hasExtra("effortLevel")) BarcodeScanner.MWBsetLevel(Integer.parseInt(intent.getStringExtra("effortLevel")));

		ArrayList<String> formats = intent.getStringArrayListExtra("formats");
		int activeCodes = 0;
		for (int i = 0; i < MASKS.length; i++) {
			// With no formats extra, all five masks are enabled; e.g. ["QR_CODE", "ITF"] gives
			// MWB_CODE_MASK_QR | MWB_CODE_MASK_25, each with the same scan rectangle.
			if (formats == null || formats.contains(FORMATS.get(i))) {
				activeCodes |= MASKS[i];
				BarcodeScanner.MWBsetScanningRect(MASKS[i], area("scanAreaX", 0), area("scanAreaY", 0),
						area("scanAreaWidth", 100), area("scanAreaHeight", 100));
			}
		}
		BarcodeScanner.MWBsetActiveCodes(activeCodes);

		// CameraHelper takes a Kotlin function, so the lambda must return Unit.INSTANCE.
		new CameraHelper(this, cameraView, (data, camera) -> { decode(data, camera); return Unit.INSTANCE; });
	}

	private float area(String extra, float byDefault) {
		String value = getIntent().getStringExtra(extra);
		// The defaults 0, 0, 100, 100 apply to each missing extra; text that is not a number
		// throws NumberFormatException.
		return value == null ? byDefault : Float.parseFloat(value);
	}

	private void decode(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] raw = BarcodeScanner.MWBscanGrayscaleImage(data, size.width, size.height);
		// The frame has already been scanned at this point; _found only keeps a later result from
		// being reported.
		if (raw == null || _found) return;
		BarcodeScanner.MWResults results = new BarcodeScanner.MWResults(raw);
		if (results.count == 0) return;
		_found = true;
		BarcodeScanner.MWResult result = results.getResult(0);
		String format;
		// Any type without a case here is reported as "ITF".
		switch (result.type) {
			case BarcodeScanner.FOUND_DM: format = "DATA_MATRIX"; break;
			case BarcodeScanner.FOUND_EAN_13: format = "EAN_13"; break;
			case BarcodeScanner.FOUND_EAN_8: format = "EAN_8"; break;
			case BarcodeScanner.FOUND_PDF: format = "PDF_417"; break;
			case BarcodeScanner.FOUND_QR: format = "QR_CODE"; break;
			default: format = "ITF";
		}
		// The code's bytes become text with the platform's default charset.
		Intent found = new Intent().putExtra("result", new String(result.bytes)).putExtra("format", format);
		setResult(RESULT_OK, found);
		finish();
	}
}
