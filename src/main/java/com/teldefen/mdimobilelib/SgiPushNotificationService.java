package com.teldefen.mdimobilelib;

import android.app.Activity;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main entry point to the SgiPushNotificationService. Construct the service with an implementation of the
 * ISgiPushNotificationServiceDelegate and set it up by calling "configure". The delegate
 * implements consuming framework items such as getting the device udid and user agent.
 */
public class SgiPushNotificationService
{
	/* Private Properties */
	private ISgiPushNotificationServiceDelegate _delegate;
	private Activity _activity;

	private AQuery _aq;
	private BasicHandle _basicAuthHandle;
	private boolean _disabled;
	private String _registerVerb;
	private String _baseUri;
	private SecurePreferences _sharedPrefs;
	private AjaxCallback<JSONObject> _registerDeviceCallback;
	private String _lastFcmDeviceId;
	private String _deviceGuid;

	/* Constants */
	static String kKeychainLookupName = "SgiPushNotificationService1";
	static String kBaseUri = "http://club.test.example/mobile/";

	/**
	 * AQuery and the preferences are bound to the activity here. Nothing is sent until configure
	 * and registerDevice have been called.
	 */
	public SgiPushNotificationService(Activity activity, final ISgiPushNotificationServiceDelegate delegate)
	{
		_delegate = delegate;
		_activity = activity;
		_aq = new AQuery(activity);
		_sharedPrefs = new SecurePreferences(_activity.getBaseContext());
	}

	/**
	 * Configure the SgiPushNotification service. If no options are given, the service is disabled.
	 * 
	 * @param {HashMap<String, String>} options- Valid keys include "baseUri" refering to the URI where
	 * the registration should be run and "registerVerb" which is the location to run the registration
	 * such as "SgiPushReg" or similar.
	 */
	public void configure(HashMap<String, String> options)
	{
		MdiUtils.log(this, "configure");
		// A null or empty map disables the service: registerDevice and setAuthCredentials then
		// return at once. Nothing in this class sets _disabled back to false.
		if (options == null || options.isEmpty())
		{
			_disabled = true;
			return;
		}

		_baseUri = options.get("baseUri");
		_registerVerb = options.get("registerVerb");
		AQUtility.setDebug(true);
		// The device GUID is read only once, so every registration sends the value the delegate
		// returned at configure time.
		_deviceGuid = _delegate.getDeviceUdid(this);
	}

	/**
	 * Register this device with the backend. Passes off the deviceId to registration services
	 * 
	 * @param {String} deviceId- The FCM device ID.
	 */
	public void registerDevice(String deviceId)
	{
		MdiUtils.log(this, "_registerDevice");
		if (_disabled)
			return;

		// Stored before the request is sent, so getPushToken returns this token even if
		// registration fails.
		_lastFcmDeviceId = deviceId;
		final String backendUrl = _baseUri + _registerVerb;
		final Map<String, String> params = new HashMap<String, String>();

		params.put("DeviceId", _deviceGuid);
		params.put("PushToken", _lastFcmDeviceId);
		params.put("DeviceType", "1");

		final SgiPushNotificationService me = this;

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>()
		{
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status)
			{
				// verify the status field of the JSON that is returned.

				final String kOk = "Ok";

				if (json == null)
					MdiUtils.log(this,"SgiPushNotificationService.registerDevice: received blank JSON, treating as fail.");

				// Starts empty so that a null body or a missing Status field falls through to the
				// failure branch. "Ok" is matched ignoring case.
				String loginStatus = "";
				if (json != null)
					try { loginStatus = json.getString("Status"); } catch (JSONException e) { e.printStackTrace(); }
				MdiUtils.log(this,"SgiPushNotificationService.registerDeviceWithBlock.registerDevice: JSON received - Status is " + loginStatus);

				if (loginStatus.equalsIgnoreCase(kOk) )
				{
					Log.d("debug", "SgiPush registerDeviceSucceeded " + _lastFcmDeviceId);
					// The field is read when the response arrives. If registrations overlap, this
					// reports the token of the latest call.
					_delegate.registerDeviceSucceeded(me, _lastFcmDeviceId);
				}
				else
				{
					Log.d("debug", "SgiPush registerDeviceFailed ");
					// The failure code is always 0. The status text, which is "" when absent, is
					// the only detail passed on.
					_delegate.registerDeviceFailed(me, 0, loginStatus);
				}

			}
		};

		// set the UAS and cookies on this call

		String userAgentString = _delegate.getUserAgentString(this);
		cb.header("User-Agent", userAgentString);
		MdiUtils.log(this, "Setting user agent: " + userAgentString);

		_copyCookies(cb);

		MdiUtils.log(this, "Registering app with SGI Push Service at: " + backendUrl + " with params: " + params);

		// The handle chosen by setAuthCredentials is applied to the shared AQuery instance before
		// the request.
		if (_basicAuthHandle != null)
			_aq.auth(_basicAuthHandle);

		_aq.ajax( backendUrl, params, JSONObject.class, cb );
	}

	/**
	 * Copies the cookies in the applicable domains from the existing webview component into this call
	 * @param callback
	 */
	private void _copyCookies(AjaxCallback<JSONObject> callback)
	{
		String cookies = _delegate.getCookies(this);
		if (cookies != null && !cookies.isEmpty())
		{
			MdiUtils.log(this, "Copied cookies from webview to our request");
			callback.header("Cookie", cookies);
		}
	}

	/**
	 * Returns the FCM/Push ID of this device. Verify that registerDevice has run first to initialize
	 * 
	 * @return {String} : The Push ID
	 */
	public String getPushToken()
	{
		// Never returns null: the result is "" until registerDevice has run.
		if (_lastFcmDeviceId == null)
			return "";

		return _lastFcmDeviceId;
	}

	/**
	 * Sets the current BasicHandle from the first basic auth domain whose loginBaseUri matches the base URI.
	 */
	public void setAuthCredentials(List<XmlDom> authDomains)
	{
		if (_disabled)
			return;

		// The first domain wins if it has type basicauth, has a loginBaseUri, and the base URI
		// contains that loginBaseUri, ignoring case. If none matches, any earlier handle is kept.
		for (XmlDom domain : authDomains)
		{
			if (domain.attr("type").toLowerCase().contains("basicauth") == false
					|| domain.text("loginBaseUri") == null)
				continue;

			if (_baseUri.toLowerCase().contains(domain.text("loginBaseUri").toLowerCase()) == false)
				continue;

			String userName = domain.text("userName");
			String password = domain.text("password");
			_basicAuthHandle = new BasicHandle(userName, password);
			break;
		}
	}

}
