package com.teldefen.mdimobilelib;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service to run requests against SGI's mobile gateway.
 */

public class SgiMobileGatewayService {
    /**
     * Client for the gateway. It registers the device once, keeps the registration id in secure
     * preferences, and then fetches the config URI.
     */
    private ISgiMobileGatewayServiceDelegate _delegate;
    private Activity _activity;
    private String _baseUri;
    private String _lotteryId;
    private String _appId;
    private String _sharedKey;
    private boolean _useConfigUriRouting;
    private String _deviceGuid;
    private String _deviceRegId;
    private SecurePreferences _sharedPrefs;
    private String _saveBucketName;
    private boolean _disabled;

    static String kKeychainLookupName = "SgiWebGatewayService1";

    public SgiMobileGatewayService(Activity activity, ISgiMobileGatewayServiceDelegate delegate) {
        _delegate = delegate;
        _activity = activity;

        // get access to user preferences.
        _sharedPrefs = new SecurePreferences(_activity.getBaseContext());
    }

    public void configure(HashMap<String, String> data) {
        MdiUtils.log(this, "configure");

        // A null or empty configuration disables the service until it is configured again, and
        // every request meanwhile fails or returns immediately.
        if(data == null || data.isEmpty()) {
            _disabled = true;
            return;
        }
        _disabled = false;

        _baseUri = data.get("baseUri");
        _lotteryId = data.get("lotteryId");
        _appId = data.get("appId");
        _sharedKey = data.get("sharedKey");
        _saveBucketName = data.get("saveBucketName");

        // default to using routing here. only switch off if the
        // value is provided and is not true.
        String useConfigUriRouting = data.get("useConfigUriRouting");
        // Only a missing value, "1" or "true" enables routing. Any other value, including "TRUE",
        // disables it.
        _useConfigUriRouting = (useConfigUriRouting == null ||
                                useConfigUriRouting.equals("1") ||
                                useConfigUriRouting.equals("true"));

        _deviceGuid = _delegate.getDeviceUdid();
    }

    public void getNativeShellConfigUri() {
        MdiUtils.log(this, "getNativeShellConfigUri");

        if(_disabled) {
            _delegate.getNativeShellConfigUriFailed(0, "Gateway is disabled.");
            return;
        }

        // see if we're already registered.
        if(_isDeviceRegistered()) {
            this._getNativeShellConfigUri();
            return;
        }

        // register with the SGI gateway.
        this._registerDevice();
    }

    private void _getNativeShellConfigUri() {
        if(!_useConfigUriRouting) {
            MdiUtils.log(this, "skipping config uri routing, disabled.");
            _delegate.getNativeShellConfigUriFailed(0, "useConfgiUriRouting is set to false.");
            return;
        }
        String uri = _baseUri + "/uri";

        // The config request is signed with the registration id, while registration is signed with
        // the device GUID.
        HashMap<String, String> paramsMap = _buildCommonRequestParams(_deviceRegId);
        paramsMap.put("name", "Config");
        paramsMap.put("deviceRegID", _deviceRegId);
        // This endpoint takes deviceRegID in place of deviceID.
        paramsMap.remove("deviceID");

        // convert headers to GET params.
        int count = 0;
        // The parameters go into the query string without URL encoding, in HashMap order. The
        // params object below is never sent with this GET.
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            uri += ((count == 0) ? "?" : "&") + entry.getKey() + "=" + entry.getValue();
            count++;
        }

        MdiUtils.log(this, "Getting config uri from SGI Gateway at: " + uri + " with params: " + paramsMap);

        // always set user agent string to what we return from web view delegative method.
        String userAgentString = _delegate.getUserAgentString(this);
        MdiUtils.log(this, "Setting user agent: " + userAgentString);

        // build async http client to perform the request.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(userAgentString);

        RequestParams params = new RequestParams(paramsMap);

        final SgiMobileGatewayService me = this;
        client.get(uri, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                me._getNativeShellConfigUriCompleted(result, 0, "");
            }

            @Override
            public void onFailure(int responseCode, Throwable e, JSONObject response) {
                String errorMessage  = "no error message";

                try {
                    if(response != null) errorMessage = response.toString();
                    else if(e != null) errorMessage = e.toString();
                } catch (Exception e1) { }

                me._getNativeShellConfigUriCompleted(null, responseCode, errorMessage);
            }

            @Override
            public void onFailure(int responseCode, Throwable e, String response) {
                // an error reply that is no JSON
                me._getNativeShellConfigUriCompleted(null, responseCode, response != null ? response : String.valueOf(e));
            }
        });
    }

    public void _getNativeShellConfigUriCompleted(JSONObject result, int responseCode, String errorMessage) {
        MdiUtils.log(this, "_getNativeShellConfigUriCompleted:" + responseCode + "\n" + result);

        if(result != null) {
            String configUri = null;
            try {
                configUri = result.getString("uri");
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply with no "uri" field is a failure.
                _delegate.getNativeShellConfigUriFailed(responseCode, String.valueOf(e));
                return;
            }
            MdiUtils.log(this, "getNativeShellConfigUri: Success - uri is " + configUri);
            _delegate.getNativeShellConfigUriSucceeded(configUri);
        } else {
            MdiUtils.log(this, "getNativeShellConfigUri failed with status: " + responseCode + " (" + errorMessage + ")");

            /* if we get a rejected by some gateway error - we probably need to delete and re-register */
            _deleteLocalData();
            _delegate.getNativeShellConfigUriFailed(responseCode, errorMessage);
        }
    }

    public HashMap<String, String> getDeviceInfo() {
        HashMap<String,String> retVal = new HashMap<String,String>();

        // get the saved device reg id.
        _loadLocalData();

        retVal.put("deviceRegId", _deviceRegId);
        retVal.put("sig", _buildSig(_deviceRegId));

        return retVal;
    }

    private void _registerDevice() {
        MdiUtils.log(this, "_registerDevice");

        if(_disabled) {
            return;
        }

        // see if we're already registered.
        if(_isDeviceRegistered()) {
         return;
        }

        String uri = _baseUri + "/registerdevice";

        HashMap<String, String> paramsMap = _buildCommonRequestParams(_deviceGuid);
        paramsMap.put("tcAccept", "1");
        RequestParams params = new RequestParams(paramsMap);

        MdiUtils.log(this, "Registering app with SGI Gateway at: " + uri + " with params: " + paramsMap );

        // always set user agent string to what we return from web view delegative method.
        String userAgentString = _delegate.getUserAgentString(this);
        MdiUtils.log(this, "Setting user agent: " + userAgentString);

        // build async http client to perform the request.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(userAgentString);

        final SgiMobileGatewayService me = this;
        client.post(uri, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                me._registerDeviceCompleted(result, 0, "");
            }

            @Override
            public void onFailure(int responseCode, Throwable e, JSONObject response) {
                String errorMessage  = "no error message";

                try {
                    if(response != null) errorMessage = response.toString();
                    else if(e != null) errorMessage = e.toString();
                } catch (Exception e1) { }

                me._registerDeviceCompleted(null, responseCode, errorMessage);
            }

            @Override
            public void onFailure(int responseCode, Throwable e, String response) {
                // an error reply that is no JSON
                me._registerDeviceCompleted(null, responseCode, response != null ? response : String.valueOf(e));
            }
        });
    }

    private void _registerDeviceCompleted(JSONObject result, int responseCode, String errorMessage) {
        if(result != null) {
            try {
                _deviceRegId = result.getString("AppRegID");
            } catch (JSONException e) {
                e.printStackTrace();
                // A success reply missing "AppRegID" is a failure.
                _delegate.getNativeShellConfigUriFailed(responseCode, String.valueOf(e));
                return;
            }
            MdiUtils.log(this, "registerDevice: Success - appRegId is " + _deviceRegId);

            // save the device reg id.
            _saveLocalData();
        } else {
            MdiUtils.log(this, "_registerDevice failed with status: " + responseCode + " (" + errorMessage + ")");
        }

        // A failed registration leaves the id null and reports through the config-URI failure
        // callback.
        if(_deviceRegId == null) {
            _delegate.getNativeShellConfigUriFailed(responseCode, errorMessage);
            return;
        }

        // continue with config uri grab.
        this._getNativeShellConfigUri();
    }

    private HashMap<String, String> _buildCommonRequestParams(String deviceId) {
        HashMap<String, String> retVal = new HashMap<String, String>();

        String sig = this._buildSig(deviceId);

        retVal.put("deviceID", deviceId);
        retVal.put("lotteryID", _lotteryId);
        retVal.put("appID", _appId);
        retVal.put("sig", sig);

        return retVal;
    }

    /**
     * sig = sha1("<sharedKey>:<deviceId>:<appId>:<GMT date yyyy-MM-dd>"). It changes at midnight
     * GMT, so both ends must use the same UTC day.
     */
    private String _buildSig(String deviceId) {
        // get todays date in yyyy-MM-dd format. use GMT time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = new Date();
        String todayDate = df.format(date);

        // build a signature using all the information above.
        String sig = _sharedKey + ":" + deviceId + ":" + _appId + ":" + todayDate;
        sig = MdiUtils.sha1(sig);

        return sig;
    }

    private boolean _isDeviceRegistered() {
        // if we already have a registration id in memory - return true.
        if(_deviceRegId != null) return true;

        // else see if we can load it from preferences.
        _loadLocalData();
        return (_deviceRegId != null);
    }

    private void _saveLocalData() {
        String bucketName = _getSaveBucketName();
        // commit() writes synchronously, so the id is stored before the config request starts.
        _sharedPrefs.edit().putString(bucketName, _deviceRegId).commit();
    }

    private void _loadLocalData() {
        String bucketName = _getSaveBucketName();
        _deviceRegId = _sharedPrefs.getString(bucketName, null);
    }

    private void _deleteLocalData() {
        String bucketName = _getSaveBucketName();
        _sharedPrefs.edit().remove(bucketName).commit();
        _deviceRegId = null;
    }

    /**
     * With saveBucketName "x" the key is "SgiWebGatewayService1:x". A missing name gives a key
     * ending in "null".
     */
    private String _getSaveBucketName() {
        return kKeychainLookupName + ":" + _saveBucketName;
    }
}
