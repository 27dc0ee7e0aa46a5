/*
 * Tests the Flutter barcode scanner plug-in end to end inside the app's engine, with Robolectric's
 * camera replaced by CameraHardware so tests can feed frames and read the preview and flash state.
 * A test starts the app through start(), which sets the camera permission, resets the camera and
 * clears the decoder licence. It then shows a scanner view as Dart would, creates its surface, and
 * feeds generated code images. Results are checked on the calls the engine's DartExecutor records
 * as sent to Dart. Dart's calls are replayed on the same channel, with their replies recorded by
 * reply().
 */
package com.dravotec.prlottery;

import static com.dravonor.barcodescanner.BarcodeReaderViewKt.SGBarcode_CODE_25;
import static com.dravonor.barcodescanner.BarcodeReaderViewKt.SGBarcode_DM;
import static com.dravonor.barcodescanner.BarcodeReaderViewKt.SGBarcode_EAN_13;
import static com.dravonor.barcodescanner.BarcodeReaderViewKt.SGBarcode_EAN_8;
import static com.dravonor.barcodescanner.BarcodeReaderViewKt.SGBarcode_OMNI;
import static com.dravonor.barcodescanner.BarcodeReaderViewKt.SGBarcode_PDF;
import static com.dravonor.barcodescanner.BarcodeReaderViewKt.SGBarcode_QR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dravonor.barcodescanner.CameraHelper;
import com.google.zxing.BarcodeFormat;
import com.manateeworks.BarcodeScanner;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 12: the Flutter barcode plug-in as the app's engine joins it. */
@Config(shadows = CameraHardware.class)
public class BarcodePluginTest extends AppTest {
    /**
     * Used both as the platform view type the factory is registered under and as the method
     * channel name: detections arrive on it, and Dart's calls are sent on it.
     */
    static final String VIEW_TYPE = "plugins.flutter.io/sg_barcodereader";

    /** The app started with the camera permission granted or not; the Flutter fragment it attached. */
    static FlutterFragment start(boolean cameraAllowed) {
        // The permission is set before launch so the scanner view sees the final answer when it is
        // created.
        if (cameraAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Resets the shadowed camera before launch, so CameraHardware.opened is null until the
        // scanner opens the camera.
        CameraHardware.install();
        // A licence mask of 0 means the decoder finds nothing until a test licenses a format, as
        // the first test shows.
        BarcodeScanner.markLicensedForTest(0);
        // launch() runs the activity through its lifecycle, so the Flutter fragment is already
        // attached when the fragment list is searched.
        for (Fragment f : launch().getSupportFragmentManager().getFragments()) if (f instanceof FlutterFragment) return (FlutterFragment) f;
        throw new AssertionError("no Flutter fragment");
    }

    /** What the Flutter module passes when it creates the view. */
    static Map<String, Object> params(int format) {
        // The scan area spans 0 to 100 on both axes.
        Map<String, Object> area = new HashMap<>();
        area.put("x", 0.0); area.put("y", 0.0); area.put("width", 100.0); area.put("height", 100.0);
        Map<String, Object> params = new HashMap<>();
        params.put("effortLevel", 2);
        params.put("scanDirections", SGBarcode_OMNI);
        // Mutable maps and a one-element list, so a test can remove a key (see
        // aParameterMapMissingAKeyFails) or pass another format.
        params.put("formatsMask", new ArrayList<>(Arrays.asList(format)));
        params.put("scanArea", area);
        return params;
    }

    /** Dart showing a scanner view; Android then creates its surface. */
    static PlatformView showScanner(FlutterFragment fragment, int viewId, Map<String, Object> params) {
        PlatformView view = fragment.showPlatformView(VIEW_TYPE, viewId, params);
        // The camera is opened and the preview started only once the surface callbacks run.
        CameraHardware.createSurface((SurfaceView) view.getView());
        return view;
    }

    static DartExecutor.SentCall detected() throws InterruptedException {
        // Waits until at least one detection has been sent, then returns the first, so callers
        // clear dart().sent first when they need the call for a given view.
        waitFor(() -> dart().sent.stream().anyMatch(c -> c.method.equals("onBarcodeDetected")));
        return dart().sent.stream().filter(c -> c.method.equals("onBarcodeDetected")).findFirst().orElse(null);
    }

    /** Where Dart's reply to a call goes: the kind of reply is added to seen. */
    static MethodChannel.Result reply(StringBuilder seen) {
        // Each reply kind appends one word, so a sequence of calls can be checked as a single
        // string.
        return new MethodChannel.Result() {
            public void success(Object result) { seen.append("success "); }
            public void error(String code, String message, Object details) { seen.append("error "); }
            public void notImplemented() { seen.append("notImplemented "); }
        };
    }

    @Test
    public void scannerViewSendsTheDecodedCodeToFlutter() throws Exception {
        FlutterFragment fragment = start(true);
        // The factory is already registered once the app's engine has started, before any view is
        // shown.
        assertTrue(fragment.getFlutterEngine().getPlatformViewRegistry().factories.containsKey(VIEW_TYPE));
        showScanner(fragment, 1, params(SGBarcode_QR));
        Camera camera = CameraHardware.opened;
        assertTrue(shadowOf(camera).isPreviewing());

        CameraHardware.showQrCode("TICKET-1");
        // Sleeping, then draining the main looper, gives any decode time to finish, so the
        // negative check below is not made too early.
        Thread.sleep(300);
        idle();
        assertFalse(dart().sent.stream().anyMatch(c -> c.method.equals("onBarcodeDetected"))); // not licensed
        BarcodeScanner.markLicensedForTest(BarcodeScanner.MWB_CODE_MASK_QR);
        CameraHardware.showQrCode("TICKET-1");
        DartExecutor.SentCall sent = detected();
        // The detection is sent on the channel named after the view type, with the SGBarcode
        // format constant and the decoded text.
        assertEquals(VIEW_TYPE, sent.channel);
        Map<String, Object> expected = new HashMap<>();
        expected.put("format", SGBarcode_QR);
        expected.put("code", "TICKET-1");
        assertEquals(expected, sent.arguments);

        // Dart's calls on the view's channel reach the camera and are answered
        StringBuilder seen = new StringBuilder();
        // After each call the preview state and flash mode are appended, so the expected string
        // records how every call left the camera.
        for (String method : new String[] {"stopScan", "startScan", "onFlashLight", "offFlashLight", "setZoom"}) {
            dart().handleCallFromDart(VIEW_TYPE, new MethodCall(method, null), reply(seen));
            seen.append(shadowOf(camera).isPreviewing()).append(' ').append(camera.getParameters().getFlashMode()).append(", ");
        }
        // stopScan stops the preview, startScan restarts it, onFlashLight sets torch,
        // offFlashLight sets off; setZoom gets notImplemented and leaves the camera unchanged.
        assertEquals("success false auto, success true auto, success true torch, success true off, notImplemented true off, ", seen.toString());
    }

    @Test
    public void onACameraWithoutContinuousVideoFocusTheFlashToggles() throws Exception {
        FlutterFragment fragment = start(true);
        // Set after start(), which resets focusModes, and before the view opens the camera. The
        // camera then lacks continuous-video, and CameraHardware.setParameters throws on any
        // unsupported focus mode.
        CameraHardware.focusModes = "auto";
        showScanner(fragment, 1, params(SGBarcode_QR));
        StringBuilder seen = new StringBuilder();
        for (String method : new String[] {"onFlashLight", "offFlashLight"}) {
            dart().handleCallFromDart(VIEW_TYPE, new MethodCall(method, null), reply(seen));
            seen.append(CameraHardware.opened.getParameters().getFlashMode()).append(", ");
        }
        assertEquals("success torch, success off, ", seen.toString());
    }

    @Test
    public void disposingTheViewReleasesTheCamera() {
        FlutterFragment fragment = start(true);
        PlatformView view = showScanner(fragment, 1, params(SGBarcode_QR));
        // Disposing the view from Dart's side must release the camera, or it stays held.
        view.dispose();
        assertTrue(shadowOf(CameraHardware.opened).isReleased());
    }

    @Test
    public void withoutCameraPermissionTheViewAsksAndAGrantStartsThePreview() throws Exception {
        FlutterFragment fragment = start(false);
        showScanner(fragment, 1, params(SGBarcode_QR));
        Activity activity = fragment.requireActivity();
        // The plug-in asks the hosting activity with this request code; the result must come back
        // with the same code to be handled.
        assertEquals(9796, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Robolectric's camera opens without the permission; stopped, it shows what the grant does
        CameraHardware.opened.stopPreview();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered through the activity, since it asked the activity.
        activity.onRequestPermissionsResult(9796, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(CameraHardware.opened).isPreviewing());
    }

    @Test
    public void aScannerShownInANewActivityAsksThatActivityAndAGrantStartsThePreview() {
        start(false);
        // as after a rotation: the engine's Flutter screen in a new activity
        FragmentActivity rotated = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A new fragment on the engine cached under this id, as the app's screen is rebuilt in
        // another activity.
        FlutterFragment fragment = FlutterFragment.withCachedEngine("PRLottery").build();
        rotated.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        showScanner(fragment, 1, params(SGBarcode_QR));
        // The permission is asked of the new activity, not the one launched first.
        assertEquals(9796, shadowOf(rotated).getLastRequestedPermission().requestCode);

        CameraHardware.opened.stopPreview();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Here the grant arrives through the fragment, which must route it to the scanner.
        fragment.onRequestPermissionsResult(9796, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(CameraHardware.opened).isPreviewing());
    }

    @Test
    public void aParameterMapMissingAKeyFails() {
        FlutterFragment fragment = start(true);
        for (String key : params(SGBarcode_QR).keySet()) {
            Map<String, Object> params = params(SGBarcode_QR);
            params.remove(key);
            // Each of the four keys is removed in turn on a new view id 2. The key is the
            // assertion message, so a failure names the missing key.
            assertThrows(key, NullPointerException.class, () -> fragment.showPlatformView(VIEW_TYPE, 2, params));
        }
    }

    @Test
    public void formatsMapToTheDecoderAndBack() throws Exception {
        FlutterFragment fragment = start(true);
        // Licenses a wider mask than QR alone, covering the formats in the cases below.
        BarcodeScanner.markLicensedForTest(0x1 | 0x2 | 0x10 | 0x40 | 0x100);
        Object[][] cases = {{SGBarcode_DM, BarcodeFormat.DATA_MATRIX, "DM-1"}, {SGBarcode_EAN_13, BarcodeFormat.EAN_13, "5901234123457"},
                {SGBarcode_EAN_8, BarcodeFormat.EAN_8, "96385074"}, {SGBarcode_PDF, BarcodeFormat.PDF_417, "PDF-1"},
                {SGBarcode_QR, BarcodeFormat.QR_CODE, "QR-1"}, {SGBarcode_CODE_25, BarcodeFormat.ITF, "12345678901231"}};
        for (int i = 0; i < cases.length; i++) {
            // Clears earlier detections so detected() returns this case's call.
            dart().sent.clear();
            // Each case gets its own view id and a mask with only its own format. The test checks
            // that the format constant is mapped to the decoder and back into the reply.
            showScanner(fragment, i + 1, params((Integer) cases[i][0]));
            CameraHardware.showCode((BarcodeFormat) cases[i][1], (String) cases[i][2]);
            Map<?, ?> sent = (Map<?, ?>) detected().arguments;
            assertEquals(cases[i][2], sent.get("code"));
            assertEquals(cases[i][0], sent.get("format"));
        }
        // a format not asked for is not decoded
        dart().sent.clear();
        // A view asking only for EAN-13 is shown a QR code; no call may be sent to Dart.
        showScanner(fragment, 9, params(SGBarcode_EAN_13));
        CameraHardware.showQrCode("QR-1");
        Thread.sleep(300);
        idle();
        assertTrue(dart().sent.isEmpty());
    }

    @Test
    public void cameraHelperChoosesThePreviewSizeForTheView() {
        CameraHardware.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Goes through CameraHardware.open, so CameraHardware.opened holds this camera until the
        // helper opens one.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The camera offers three preview sizes. A 480x640 portrait view matches 640x480 turned,
        // 720x1200 (ratio 1.67) is nearest to 1280x720 (1.78), and 1000x100 keeps 320x240.
        parameters.set("preview-size-values", "320x240,640x480,1280x720");
        // the view's size: the same size turned wins, else the nearest ratio, else the camera's own stays
        int[][] views = {{480, 640}, {720, 1200}, {1000, 100}};
        String chosen = "";
        for (int[] size : views) {
            // Every view starts from the same 320x240 size, so the kept size in the last case
            // shows nothing was chosen.
            parameters.setPreviewSize(320, 240);
            SurfaceView view = new SurfaceView(activity);
            view.layout(0, 0, size[0], size[1]);
            // The frame handler is unused here; only the preview size the helper sets is checked.
            new CameraHelper(activity, view, (data, c) -> null);
            CameraHardware.createSurface(view);
            Camera.Size preview = CameraHardware.opened.getParameters().getPreviewSize();
            chosen += preview.width + "x" + preview.height + " ";
        }
        assertEquals("640x480 1280x720 320x240 ", chosen);
    }
}
