/*
 * A debug screen that builds a login config from a URL, username and password and hands it to the
 * shared NativeShellAppModel. The "configEnviros" extra supplies parallel arrays "titles" and
 * "urls" plus the "curConfigUrlIndex" Integer. With more than one title, a spinner lists them, and
 * picking one copies the matching URL into the text field. Update wraps the fields in an XML
 * document, sends it through updateResources and closes the screen; Close just finishes.
 */
package com.teldefen.mdinativeshelllib;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.locale.LocaleHelper;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.SAXException;

public class DynamicConfigActivity extends Activity implements AdapterView.OnItemSelectedListener{
	
	
	//--> ui elements
	private EditText _configUrlEditText;
	private EditText _usernameEditText;
	private EditText _passwordEditText;
	private Spinner _urlSelectSpinner;

	NativeShellAppModel _appModel;
	/**
	 * Read by onItemSelected as well as onCreate, so it must still hold "urls" whenever the
	 * spinner reports a selection.
	 */
	HashMap<String, Object> _configEnviros;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final DynamicConfigActivity activity = this;

		//--> set the UI content
		setContentView(MdiUtils.getResourceIdByName(getPackageName(), "layout", "activity_dynamic_config"));

		//-> read in the configEnvironment extras
		_configEnviros = (HashMap<String, Object>)this.getIntent().getSerializableExtra("configEnviros");
		
		// handle button actions
		Button closeButton = findViewById(MdiUtils.getResourceIdByName(getPackageName(), "id", "btn_dynconfClose"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				activity._close();
				return;
			}
		});
		
		Button updateButton = findViewById(MdiUtils.getResourceIdByName(getPackageName(), "id", "btn_dynconfUpdate"));
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				activity._updateConfig();
				return;
			}
		});
		
		_configUrlEditText = findViewById(MdiUtils.getResourceIdByName(getPackageName(), "id", "dynconfUrl"));
		_urlSelectSpinner = findViewById(MdiUtils.getResourceIdByName(getPackageName(), "id", "dyconfSpinner"));
		// The listener is set before the adapter, so the initial selection below also reaches
		// onItemSelected.
		_urlSelectSpinner.setOnItemSelectedListener(this);
		if (_configEnviros != null && !_configEnviros.isEmpty()) {
			String titles[] = (String[])_configEnviros.get("titles");
			String urls[] = (String[]) _configEnviros.get("urls");
			Integer curConfigUrlIndex = (Integer) _configEnviros.get("curConfigUrlIndex");
			
			if(titles.length > 1) {
				//--> display the spinner
				ArrayAdapter<String> spinnerAdapter;
				spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
				_urlSelectSpinner.setAdapter(spinnerAdapter);
				// When the spinner reports this selection, onItemSelected replaces the urls[0]
				// text set below with the URL at this index.
				_urlSelectSpinner.setSelection(curConfigUrlIndex);
			}
			else {
				//--> hide the spinner
				_urlSelectSpinner.setVisibility(View.GONE);
			}
			// With a single entry the field shows that entry's URL and no spinner is offered.
			_configUrlEditText.setText(urls[0]);
		}
		else {
			// hide spinner and url text
			_urlSelectSpinner.setVisibility(View.GONE);
			_configUrlEditText.setText("");
		}
		_usernameEditText = findViewById(MdiUtils.getResourceIdByName(getPackageName(), "id", "dynconfUsername"));
		_passwordEditText = findViewById(MdiUtils.getResourceIdByName(getPackageName(), "id", "dynconfPassword"));

		_appModel = NativeShellAppModel.getSharedInstance();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		String urls[] = (String[]) _configEnviros.get("urls");
		String url = urls[position];
		_configUrlEditText.setText(url);
		// The language switch applies only when the app's package name matches this one, ignoring
		// case.
		if(this.getPackageName().equalsIgnoreCase("com.dravotec.prlottery")) {
			// a Spanish environment switches the locale to Spanish
			String title = ((String[]) _configEnviros.get("titles"))[position];
			_updateLanguage(title);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		return;
	}

	/**
	 * Example: a title "Production Spanish" sets "es", and "Staging" sets "en"; the check is
	 * case-sensitive.
	 */
	public void _updateLanguage(String title) {
		// titles containing "Spanish" select the Spanish locale, all others English
		if(title.contains("Spanish")) {
			LocaleHelper.setLocale(this.getApplicationContext(), "es");
		}
		else {
			LocaleHelper.setLocale(this.getApplicationContext(), "en");
		}
	}
	
	private void _updateConfig(){
		//--> get the users entered config information
		String baseUrl = _configUrlEditText.getText().toString().trim();
		// HTML-encoding turns characters such as & and < into entities, so a password like a&b
		// becomes a&amp;b and the XML still parses.
		String username = TextUtils.htmlEncode(_usernameEditText.getText().toString());
		String password = TextUtils.htmlEncode(_passwordEditText.getText().toString());
		XmlDom domObj = null;
		
		//--> create the XmlDom
		String xmldocstr = "<?xml version='1.0' encoding='utf-8' ?>" +
				"<domain type=\"basicAuth\">" +
				"<loginBaseUri><![CDATA["+ baseUrl +"]]></loginBaseUri>" +
				"<userName>"+ username +"</userName>" +
				"<password>"+ password +"</password>" +
				"<realm>Restricted</realm>" +
				"</domain>";
		try {
			domObj = new XmlDom(xmldocstr);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// updateResources takes a list, so the single document is wrapped in one.
		List<XmlDom> domObjs = new ArrayList<XmlDom>();
		domObjs.add(domObj);
		
		//--> send the update config command
		_appModel.updateResources(baseUrl, domObjs);
		
		//--> close the view
		this._close();
		return;
	}

	private void _close(){
		this.finish();
		return;
	}	
}
