/*
 * Shows the environment info held by the shared NativeShellAppModel and offers buttons to close,
 * to email that info with a logcat dump, to open the config screen and to enter a URL. The config
 * and URL buttons are hidden unless the build's DEBUG flag is true. The layout and each view are
 * looked up by name against the app's package, so the host app must define them. The
 * "configEnviros" extra received here is passed on unchanged to DynamicConfigActivity.
 */
package com.teldefen.mdinativeshelllib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DebugInfoActivity extends Activity {
	

	private File _logFile;
	private Map<String,String> _debugInfoBundle;
	/**
	 * Holds the titles, URLs and current index that DynamicConfigActivity reads; this screen only
	 * forwards the map.
	 */
	private HashMap<String, Object> _configEnviros;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button btnClose, btnEmail;
		
		//--> get config environments
		_configEnviros = (HashMap<String, Object>)this.getIntent().getSerializableExtra("configEnviros");
		
		//--> set the UI content
		setContentView(MdiUtils.getResourceIdByName(getPackageName(), "layout", "activity_debug_info"));
		
		// handle button actions
		btnClose = findViewById(MdiUtils.getResourceIdByName(getPackageName(), "id", "btnClose"));
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_close();
				return;
			}
		});
		
		btnEmail = findViewById(MdiUtils.getResourceIdByName(getPackageName(), "id", "btnEmail"));
		btnEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_sendLogsByEmail();
				return;
			}
		});
		
		Button configButton = findViewById(MdiUtils.getResourceIdByName(getPackageName(), "id", "btnConfig"));
		configButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_openConfig();
				return;
			}
		});
		
		Button urlButton = findViewById(MdiUtils.getResourceIdByName(getPackageName(), "id", "btnUrl"));
		urlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				_openUrl();
				return;
			}
		});
		
		//--> hide the config and url buttons outside debug builds
		if(!(boolean)MdiUtils.getBuildConfigValue(
				this.getApplicationContext(), "DEBUG")){
			urlButton.setVisibility(View.GONE);
			configButton.setVisibility(View.GONE);
		}
		
		//--> get the debug info bundle
		_debugInfoBundle = NativeShellAppModel.getSharedInstance().getEnvironmentInfo();
		// If the model returns no bundle, the text view keeps whatever text its layout gives it.
		_updateEnvironmentInfoText();
	}
	
	// closes the debug info view
	private void _close() {
		this.finish();
		return;
	}
	
	private String _getInfoAsString() {
		Set<String> keys;
		// Each entry adds "key: value" and a blank line; for example, {"Build": "7"} gives the
		// header, a blank line, then "Build: 7" and a blank line. Keys follow the map's own
		// iteration order.
		String text = "SGI Native Shell SDK Environment Info\n\n";
		
		keys = _debugInfoBundle.keySet();
		
		if (keys == null) {
			return text;
		}
		
		for (String key: keys) {
			// add the line
			text += key + ": ";
			// add the value
			text += _debugInfoBundle.get(key);
			// add a newline
			text += "\n\n";
		}
		
		return text;
	}
	
	// updates the text based on current bundle
	private void _updateEnvironmentInfoText() {
		TextView textView;
		
		if (_debugInfoBundle == null) {
			return;
		}
		
		// find the text view
		Context context = getBaseContext();
		String packageName = context.getPackageName();
		textView = findViewById(MdiUtils.getResourceIdByName(packageName, "id", "txtDebugInfo"));
		
		textView.setText(_getInfoAsString());
		return;
	}

	private void _openConfig(){
		// finish only marks the activity to end, so the code below still runs and the config
		// screen still starts.
		this._close();
		// open the dynamic config screen
		Intent intent = new Intent(this.getApplicationContext(), DynamicConfigActivity.class);
		intent.putExtra("configEnviros", _configEnviros);
		this.startActivityForResult(intent, 0);
		return;
	}

	private void _openUrl(){
		this._close();
		// The shared activity, not this one, handles the URL entry.
		NativeShellAppModel.getSharedInstance().getActivity().enterUrl();
		return;
	}
		
	// loads log files and opens email dialog
	private void _sendLogsByEmail() {
		Intent intent;
		PackageInfo packageInfo;
		BufferedReader logger;
		String line;
		String subject, text;
		//read entire log file
		StringBuilder log;
		log = new StringBuilder();
		
		 MdiUtils.log("_sendLogsByEmail");
		
		try {
			packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException exception) {
			// Without package info there is no package name to pass to logcat, so nothing is sent.
			return;
		}
		

		//read the app's logcat output
		MdiUtils.log("    building log file...");
		try {
			// The -d flag makes logcat print its buffer and exit, so the read loop below reaches
			// end of stream instead of blocking.
			Process process = Runtime.getRuntime().exec("logcat -v time -d "+packageInfo.packageName);
			logger = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = logger.readLine()) != null) {
				log.append(line + "\n");
			}
			logger.close();
			process.destroy();
		}
		catch (IOException exception) {
			MdiUtils.log("    Could not create log file, aborting.");
			return;
		}
		
		MdiUtils.log("    launching email intent...");

		try{
			intent = new Intent(Intent.ACTION_SEND);
			// A wildcard type lets any app that accepts ACTION_SEND offer to send the message.
			intent.setType("*/*");
			subject = "Sgi Native Shell Logs";
			text = "";
			text+=_getInfoAsString() +"\n\n";
			text+="Detailed logs below:\n";
			text+="_____________________\n";
			
			// Appending the StringBuilder adds its current contents as text.
			text +=log;
			
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			
			//--> launch the activity
			this.startActivity(intent);
		}
		catch(Exception e){
			// Failures such as no app accepting the intent are logged here and the screen stays
			// open.
			MdiUtils.log(" exception during intent creation: ");
			MdiUtils.log(e.toString());
			MdiUtils.log(e.getMessage());
		}
		return;
	}
        
	// on the way back if the file exists delete it so we don't keep old data in there
	@Override
	public void onResume() {
		super.onResume();
		if ((_logFile != null) && (_logFile.exists())) {
			_logFile.delete();
			_logFile = null;
		}
		return;
	}
	
}
