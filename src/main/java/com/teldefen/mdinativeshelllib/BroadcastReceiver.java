/*
 * Turns a received push payload into an on-screen alert. The intent's "payload" extra is parsed as
 * JSON, and the alert appears only when aps.alert is a string and sgi.type equals "url", ignoring
 * case. Any alert still showing is cancelled first, and the broadcast is aborted once a new alert
 * is shown.
 */
package com.teldefen.mdinativeshelllib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.teldefen.mdimobilelib.MdiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastReceiver extends android.content.BroadcastReceiver {
	
	/**
	 * Kept so that the next broadcast handled by this instance can cancel an alert that is still
	 * open.
	 */
	private AlertDialog _notificationAlert;
	
	public BroadcastReceiver(){
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String payloadJson = null;
		String alertMessage = null;
		String sgiActionArgument = null;
		JSONObject jsonObj = null;
		
		//--> hide any existing alerts
		if (_notificationAlert != null) {
			_notificationAlert.cancel();
			_notificationAlert = null;
		}
		
		//--> get the payload from the intent
		payloadJson = intent.getExtras().getString("payload");
		
		// A missing payload, bad JSON, a missing alert text or a missing type each end the method
		// quietly, so no alert is shown and the broadcast is not aborted.
		if(payloadJson == null){
			//--> log it and abort
			MdiUtils.log("Received Push Notification with empty payload!");
			return;
		}
		
		//--> parse the payload.aps.alert and payload.sgi.type
		try {
			jsonObj = new JSONObject(payloadJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (jsonObj == null) {
			return;
		}
		
		try {
			alertMessage = (String) jsonObj.getJSONObject("aps").get("alert");
		} catch (JSONException | ClassCastException e) {
			e.printStackTrace();
		}
		
		if (alertMessage == null){
			return;
		}
		
		try{
			// Example: {"aps":{"alert":"Hi"},"sgi":{"type":"URL"}} passes every check and shows
			// "Hi".
			sgiActionArgument = (String) jsonObj.getJSONObject("sgi").get("type");
		} catch (JSONException e1){
			e1.printStackTrace();
		}
		
		if(sgiActionArgument == null)
			return;
		else if(!sgiActionArgument.equalsIgnoreCase("url")){
			//--> only url notifications are shown
			return;
		}
		
		//--> show the alert
		_notificationAlert = new AlertDialog.Builder(context)
		.setTitle("Notification Alert")
		.setMessage(alertMessage)
		.setPositiveButton("Show", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//TODO: launch or bring to top app
			}
		}).setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
		
		// Reached only after an alert is shown; for an ordered broadcast this stops lower-priority
		// receivers from getting it.
		this.abortBroadcast();
	}
}
