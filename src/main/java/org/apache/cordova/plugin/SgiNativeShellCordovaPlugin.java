/*
 * A Cordova plugin that serves four JavaScript actions: barcode scanning, the device UDID, gateway
 * info and setting a promotion name on the host activity. Most data comes from the shared
 * NativeShellAppModel. A scan starts in scanBarCode. On devices without camera autofocus it first
 * shows a warning dialog, with this plugin as the dialog delegate. The capture activity is
 * launched with request code 19681 and scanner settings from the model's configuration XML. The
 * scan ends in onActivityResult, which clears _isScanning and answers the caller saved when the
 * scan began.
 */
package org.apache.cordova.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.IMdiAlertDialogDelegate;
import com.teldefen.mdinativeshelllib.NativeShellActivity;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SgiNativeShellCordovaPlugin extends CordovaPlugin implements IMdiAlertDialogDelegate {

	private CallbackContext _callbackContext; //main callback var
	private CallbackContext _scanCallbackContext; //the open scan's caller, answered in onActivityResult
	private CallbackContext _monitorCallbackContext;
	private CallbackContext _proximityCallbackContext;
	
	/**
	 * Set true only when the capture activity is launched and cleared when its result (or a dialog
	 * cancel) arrives, so a scan request made meanwhile is dropped.
	 */
	private boolean _isScanning = false;

		
	@Override
	public boolean execute(String action, JSONArray arguments,
			CallbackContext callbackContext) throws JSONException
	{
		// Every action overwrites the stored callback; a scan keeps its caller's own in
		// _scanCallbackContext, so its result arriving later still reaches that caller.
		_callbackContext = callbackContext;
		
		// Each handled action returns true; any other name falls through to false, which Cordova
		// treats as an unknown action.
		if ( action.equals("scanBarcode") ) 
		{
			scanBarCode();
			return true;
		}
		else if (action.equals("getDeviceUdid")) {
			getDeviceUdid();
			return true;
		}
		else if (action.equals("getMobileGatewayInfo")) {
			getMobileGatewayInfo();
			return true;
		}else if(action.equals("changePromotion")){
			// JSONArray.getString throws JSONException when index 0 is absent, and that exception
			// leaves execute.
			if(arguments.getString(0) != null){
				String promoName = arguments.getString(0);
				Log.e("The selected Promo name is", promoName);
				setPromotionName(promoName);
			}
			
			return true;
		}
		
		return false;
	}
	
	private void getDeviceUdid() {
		NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();
		if (appModel != null) {
			_callbackContext.success(appModel.getDeviceUdid());
		} else {
			_callbackContext.error("App Model not found!");
		}
	}
	
	/**
	 * Casts the host activity, so this requires Cordova to be running inside a
	 * NativeShellActivity.
	 */
	private void setPromotionName(String promoString){
		((NativeShellActivity) cordova.getActivity()).promoString = promoString;

	}
	
	public void getMobileGatewayInfo() {
		NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();
		if (appModel == null) {
			_callbackContext.error("App Model not found!");
			return;
		}
		
		HashMap<String, String> info = appModel.getSgiGatewayInfo();
		if (info == null) {
			_callbackContext.error("SGI Gateway info not found!");
			return;
		}
		
		// Each map entry becomes a string property, e.g. a map holding "a" -> "b" is sent as
		// {"a":"b"}.
		JSONObject json = new JSONObject(info);
		_callbackContext.success(json);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		String contents;
		String format;
		
		MdiUtils.log(this, "onActivityResult");
		
		// request code used when launching the scan activity
		if (requestCode == 19681) {
			NativeShellAppModel appModel = NativeShellAppModel.getSharedInstance();
			// Cleared before either outcome is handled, so the next scanBarcode call can start a
			// new scan.
			_isScanning = false;
			
			if (resultCode == Activity.RESULT_OK) {
				contents = intent.getStringExtra("result");
				format = intent.getStringExtra("format");
				
				// Missing extras are replaced by empty strings, so JavaScript always receives both
				// keys.
				if (contents == null || format == null) {
					MdiUtils.log(this, "scanResultReceived, but result or type not set in intent... returning blank result");
					contents = "";
					format = "";
				}
				
				MdiUtils.log(this,  "scanResultReceived... " + contents + " (" + format + ") Sending result to js...");
				
				JSONObject json = new JSONObject();
				try
				{
					json.put("result", contents);
					json.put("format", format);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Answers the stored scan caller, not _callbackContext, which a later action may
				// have replaced.
				_scanCallbackContext.success(json);
				appModel.scanResultReceived(contents, format);
				
			} else {
				// Any non-OK result, including the dialog cancel that passes a null intent, gives
				// {"result":"","format":""}.
				JSONObject json = new JSONObject();
				
				try
				{
					json.put("result", "");
					json.put("format", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				_scanCallbackContext.success(json);
				appModel.scanResultReceived("", "");
			}
		}
	}
	
	private void scanBarCode()
	{
		// A second request while scanning returns without ever answering its callback.
		if (_isScanning) return;
		_scanCallbackContext = _callbackContext;
		
		PackageManager pm = cordova.getActivity().getPackageManager();
		
		// Without autofocus the dialog decides: OK launches the capture activity, and Cancel ends
		// the scan with an empty result.
		boolean hasAutofocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		
		if (hasAutofocus == false) {
			_showCameraWarning();
		}
		else {
			_launchScanActivity();
		}
		
		// Runs on both branches, before the scan result or the dialog answer arrives.
		NativeShellAppModel.getSharedInstance().scanStarted();
	}
	
	private void _launchScanActivity()
	{
		// Checked again because the dialog's OK path reaches this method without going through
		// scanBarCode.
		if (_isScanning) return;
		_isScanning = true;
		
		Context context = cordova.getActivity().getApplicationContext();
		
		Intent intent = new Intent(context, NativeShellActivity.getSharedInstance().captureActivityClass);
		putConfigurationIntoIntent(intent);
		// Cordova routes the result back to this plugin's onActivityResult, where 19681 is
		// matched.
		cordova.startActivityForResult(this, intent, 19681);
	}
	
	private void _showCameraWarning()
	{
		((NativeShellActivity) cordova.getActivity()).showCameraWarning(this);
	}
	
	@Override
	public void mdiAlertDialogOkPressed(AlertDialog.Builder dialog) 
	{
		_launchScanActivity();
	}

	@Override
	public void mdiAlertDialogCancelPressed(AlertDialog.Builder dialog) {
		// ends the scan as a left scan activity does
		onActivityResult(19681, Activity.RESULT_CANCELED, null);
	}
	
	/**
	 * Reads the barCodeScanner element of the model's XML. A missing model, document or element
	 * stops early, leaving the intent without scanner extras.
	 */
	private void putConfigurationIntoIntent(Intent intent)
	{
		NativeShellAppModel model = NativeShellAppModel.getSharedInstance();
		if (model == null) return;
		
		XmlDom configXml = model.getData();
		if (configXml == null) return;
		
		XmlDom scannerXml = configXml.child("barCodeScanner");
		if (scannerXml == null) return;
		
		String direction = scannerXml.text("direction");
		if (direction != null) intent.putExtra("direction", direction);
		
		String effortLevel = scannerXml.text("effortLevel");
		if (effortLevel != null) intent.putExtra("effortLevel", effortLevel);
		
		XmlDom scanAreaXml = scannerXml.child("scanArea");
		if (scanAreaXml != null) {
			String x = scanAreaXml.attr("x");
			// Empty attributes are left out, e.g. <scanArea x="10"/> adds only scanAreaX = "10".
			// Every value is passed as a string.
			if (!x.isEmpty()) {
				intent.putExtra("scanAreaX", x);
			}
			
			String y = scanAreaXml.attr("y");
			if (!y.isEmpty()) {
				intent.putExtra("scanAreaY", y);
			}
			
			String width = scanAreaXml.attr("width");
			if (!width.isEmpty()) {
				intent.putExtra("scanAreaWidth", width);
			}
			
			String height = scanAreaXml.attr("height");
			if (!height.isEmpty()) {
				intent.putExtra("scanAreaHeight", height);
			}
		}
		
		XmlDom formats = scannerXml.child("formats");
		if (formats != null) {

			// Format texts are collected in document order. A formats element with no format
			// children still adds an empty list.
			List<XmlDom> formatList = formats.children("format");
			ArrayList<String> intentList = new ArrayList<String>();
			
			for (XmlDom formatXml : formatList) {
				String formatText = formatXml.text();
				intentList.add(formatText);
			}
			
			intent.putStringArrayListExtra("formats", intentList);
		}
		
	}
	
}
