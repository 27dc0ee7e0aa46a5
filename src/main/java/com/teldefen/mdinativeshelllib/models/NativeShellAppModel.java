/*
 * Central model for a native shell app that hosts web content. It loads an XML config, taking a
 * downloaded config.xml first and the bundled raw resource otherwise, and reads URIs, state and
 * timing settings from it. It drives dynamic config updates: the gateway service supplies a config
 * URI, then the config service downloads the file. It registers the FCM push token and stores it
 * in SharedPreferences keyed to the app version code. It also derives login state from an auth
 * cookie and logs Firebase Analytics events. The services and the host delegate call back through
 * the interface methods. The constructor's order of steps (static config, version check, params,
 * FCM token) must be kept.
 */
package com.teldefen.mdinativeshelllib.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.androidquery.util.XmlDom;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.teldefen.mdimobilelib.IMdiDynamicConfigServiceDelegate;
import com.teldefen.mdimobilelib.ISgiMobileGatewayServiceDelegate;
import com.teldefen.mdimobilelib.ISgiPushNotificationServiceDelegate;
import com.teldefen.mdimobilelib.MdiDynamicConfigService;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.SgiMobileGatewayService;
import com.teldefen.mdimobilelib.SgiPushNotificationService;
import com.teldefen.mdinativeshelllib.NativeShellActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.xml.sax.SAXException;

/**
 * The NativeShellAppModel is a singleton that acts as a central data & service interface for the library.
 * Obtain it through create() or getSharedInstance().
 */
public class NativeShellAppModel implements
        IMdiDynamicConfigServiceDelegate, ISgiMobileGatewayServiceDelegate, ISgiPushNotificationServiceDelegate
{
    /**
     * Singleton slot. It is assigned at the very start of the constructor, not only in create, so
     * getSharedInstance already returns the model while the constructor is still running.
     */
    private static NativeShellAppModel _instance;

    public static final String sgiNativeLibraryVersion = "1.0.20";
    /**
     * Static, so it holds the class of whichever activity created the singleton; set once in the
     * constructor.
     */
    public static Class<? extends Activity> appClass;

    /**
     * The activity given to create. It is the Context for preferences, raw resources, package info
     * and Firebase, and getActivity casts it to NativeShellActivity.
     */
    private Activity _activity;
    /**
     * SharedPreferences key of the stored push registration id. _storeRegistrationId writes it,
     * and _appWasNewlyUpdated removes it.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Request code handed to the Google Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * SharedPreferences key of the versionCode last saved, which _isAppNewlyUpdated compares with
     * the installed one.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Static, so the Play services error dialog is shown at most once per process; once set,
     * checkPlayServices returns false without checking again.
     */
    private static boolean googlePlayDialogDisplayed;

    /**
     * Active config tree, replaced by every _loadParams call. Most getters dereference it, so they
     * rely on _loadParams having run, which the constructor guarantees.
     */
    private XmlDom _xmlData;
    private MdiDynamicConfigService _configService;
    private SgiPushNotificationService _sgiPushService;
    private SgiMobileGatewayService _sgiGatewayService;

    private Boolean _isUsingManualConfig = false;
    /**
     * Bundled static config. It is the only source of the sgiPushService and sgiWebGateway
     * settings.
     */
    private XmlDom _staticXmlConfigData;

    // these values are assigned from the contents of the config data:
    private String _configUri;
    public String _ctLottertocUri;
    private String _imagesFolderUri;
    protected String _firstPageUri;
    protected String _homeUri;
    private String _authCookieName;
    private String _sharedAuthCookieName;
    // lastValues are used to keep track of where the ConfigUris were pointing at last load
    // - if new domains are being pointed at, the app needs to be reloaded
    private String _oldHomeUrlString;
    private String _oldConfigUrlString;
    /**
     * Epoch seconds of the last update attempt. The value -1 means none yet, which lets the first
     * updateResources call skip the interval check.
     */
    private long _lastUpdate;
    /**
     * In minutes, read from minimumUpdateInterval; 0 turns the update throttle off.
     */
    private int _minimumUpdateInterval;
    /**
     * Read from splashScreenTimeout on each _loadParams, falling back to 4000 when the key is
     * absent.
     */
    private int _splashScreenTimout;
    /**
     * Login/page state. _loadParams seeds it only while it is null; after that only setState
     * changes it.
     */
    private String _state;

    /**
     * Push token as reported by getPushToken. It comes from the stored registration id or from
     * fcmPushToken in _registerInBackground.
     */
    private String _devicePushToken;
    /**
     * Label for where the current config URI came from, shown by getEnvironmentInfo.
     */
    private String _configUriSource;

    //this is the delegate of the Model, or the object that will be notified of events happening.
    private INativeShellAppModelDelegate _delegate;
    // used to detect if a reload of the webview url is required -
    // e.g. if config updates and some URIs have changed.
    public boolean _forceReloadOnUpdate;

    // state used by plugins
    public Boolean _loginStatus;
    private CallbackContext proximityCallbackContext = null;
    private CallbackContext monitorCallbackContext = null;
    /**
     * Created by initFirebaseAnalytics. sendFATrackingEvent dereferences it, so no event may be
     * sent before that call.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Latest FCM token, written by the token callback and read later on the background thread of
     * _registerInBackground.
     */
    public String fcmPushToken;
    public boolean _fcmPushTokenReg = false;

    /**
     * Private, so create is the entry point. _delegate is assigned before anything else, because
     * _loadStaticParams, _loadParams and the preference helpers all ask the delegate for resource
     * and file names.
     */
    private NativeShellAppModel(Activity __activity, INativeShellAppModelDelegate __delegate )
    {
        _instance = this;
        _activity = __activity;
        _delegate = __delegate;

        // -1 marks "never updated", so the first updateResources call always proceeds.
        _lastUpdate = -1;
        _minimumUpdateInterval = 0;
        appClass = _activity.getClass();

        MdiUtils.invalidSslSetup(_activity.getApplicationContext());

        // Each service gets this model as its delegate and reports back through the interface
        // methods further down.
        _configService = new MdiDynamicConfigService(_activity, this);
        _configUriSource = "Local (from current config xml)";

        _sgiGatewayService = new SgiMobileGatewayService(_activity, this);
        _sgiPushService = new SgiPushNotificationService(_activity, this);


        // The static config is loaded before the services because both configure calls read their
        // settings from it.
        _staticXmlConfigData = _loadStaticParams();
        _sgiPushService.configure(_extractSgiPushParams(_staticXmlConfigData));
        _sgiGatewayService.configure(_extractSgiGatewayParams(_staticXmlConfigData));

        // This must run before _storeAppVersion. Afterwards the stored version equals the current one,
        // and the update could no longer be detected.
        if (_isAppNewlyUpdated())
            _appWasNewlyUpdated();
        // _storeAppVersion must also run before _loadParams, so that a downloaded config from the
        // previous app version is removed before it is read.
        _storeAppVersion();
        _loadParams();
        // The first _loadParams has no earlier URLs to compare, so the flag is cleared here and
        // the initial load never asks for a reload.
        _forceReloadOnUpdate = false;

        // Analytics must exist before the launch event on the next line is logged.
        initFirebaseAnalytics();
        sendFATrackingEvent("General", "App_Launched", "Launched");

        // Get new FCM registration token

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure nothing is registered and fcmPushToken keeps its previous
                        // value; initPush then only logs.
                        if (!task.isSuccessful()) {
                            Log.d("debug", "Fetching FCM registration token failed=="+ task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        fcmPushToken = task.getResult();
                        Log.d("debug","FCM newToken=="+fcmPushToken);

                        // The stored id counts only while the app version is unchanged. An empty
                        // result means either no registration or an update, and both cases send
                        // the fresh token.
                        String regId = _getRegistrationId();
                        if (regId.isEmpty()) {
                            MdiUtils.log("push: regId is empty - registering... ");
                            //Register the new push service token.
                            _registerInBackground();
                        } else {
                            // The stored id is reused, and the fresh fcmPushToken is not sent to
                            // the backend on this path.
                            _devicePushToken = regId;
                            MdiUtils.log("push: FCM regId already in use, no need to register (push token) = " + regId);
                        }
                    }
                });
    }
    /**
     * Called once from the constructor, before the first tracking event.
     */
    private void initFirebaseAnalytics() {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(_activity);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }


    // 3 arguments passed to function :
    // 1. the broad categories eg. "DynamicConfig" , "Push" , "General" , "Scanner", "Auto Auth" etc.
    // 2. more specific eg. for "General" , it would be "App_Launched".
    // 3. the label eg. "Launched".
    // sendFATrackingEvent : sends passed on data to firebase analytics event.
    public void sendFATrackingEvent(String category, String action, String label) {
        // Sends the event with the screen name "None".
        sendFATrackingEvent(category, action, label, "None");
    }
    /**
     * The action becomes the bundle key and the label its value. For example, ("Push",
     * "Push_Token_Registration_Failed", "Failed") logs event "Push" with
     * {Push_Token_Registration_Failed: "Failed"}. The current screen is set on every event, before
     * it is logged.
     */
    public void sendFATrackingEvent(String category, String action, String label, String screenName) {
        Log.d("debug", "category=="+category+" action event=="+action + "  label="+label);
        Bundle bundle = new Bundle();
        bundle.putString(action, label);
        mFirebaseAnalytics.setCurrentScreen(_activity, screenName, null /* class override */);
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * Throws ClassCastException if the creating activity is not a NativeShellActivity.
     */
    public NativeShellActivity getActivity()
    {
        return (NativeShellActivity)_activity;
    }

     /**
      * All three delegate overloads return the same string from getUserAgentString().
      */
     @Override
     public String getUserAgentString(MdiDynamicConfigService mdiDynamicConfigService)
     {
         return getUserAgentString();
     }

    @Override
    public void configUpdateInitiated()
    {
        sendFATrackingEvent("DynamicConfig", "Config_Update_Check_Initiated", "Initiated");
    }
    @Override
    public void configUpdateFailed()
    {
        sendFATrackingEvent("DynamicConfig", "Config_Update_Check_Failed", "Failed");
    }

    @Override
    public String getUserAgentString(SgiPushNotificationService notificationService) {
        return getUserAgentString();
    }
    @Override
    public String getUserAgentString(SgiMobileGatewayService mobileGatewayService) {
        return getUserAgentString();
    }

    /**
     * Keeps the base up to the first " Mdi Native Shell", or the whole base if that text is
     * absent, so a base that already carries the suffix does not get it twice. The custom string
     * is then appended, and that string starts with a space.
     */
    public String getUserAgentString()
    {
        // remove the MDI suffix from the base
        String userAgentString = _delegate.getUserAgentBase(this).split(" Mdi Native Shell")[0];
        userAgentString+=getCustomUserAgentAppendString();
        return userAgentString;
    }

    /**
     * Builds the suffix from the package name, versionName and any customUserAgent prefix/suffix
     * in the config, so _xmlData must be loaded. Example for package a.b.app, version 2.1: with no
     * customUserAgent it gives " a.b.app v2.1 Mdi Native Shell"; with prefix P and suffix S it
     * gives " P a.b.app v2.1 Mdi Native Shell S".
     */
    public String getCustomUserAgentAppendString()
    {
        String bundleIdentifier = "Mdi Native Shell";
        String versionString = "";
        try
        {
            // If the package lookup fails, bundleIdentifier stays plain "Mdi Native Shell".
            PackageInfo packageInfo = _activity.getBaseContext().getPackageManager().getPackageInfo(_activity.getBaseContext().getPackageName(), 0 );
            versionString = packageInfo.versionName;

            bundleIdentifier = _activity.getBaseContext().getPackageName() + " v" + versionString + " Mdi Native Shell";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // A missing customUserAgent element, or missing prefix/suffix text, collapses to "" below.
        XmlDom userAgentData = _xmlData.child("customUserAgent");
        String UAPrefixString = "";
        String UASuffixString = "";
        if (userAgentData != null)
        {
            UAPrefixString = userAgentData.text("prefix");
            if (UAPrefixString == null)
                UAPrefixString = "";
            UASuffixString = userAgentData.text("suffix");
            if (UASuffixString == null)
                UASuffixString = "";
        }
        String UASuffix = UASuffixString.equals("") ? UASuffixString : " " + UASuffixString;
        String UAPrefix = UAPrefixString.equals("") ? " " : " " + UAPrefixString + " ";

        return UAPrefix+bundleIdentifier+UASuffix;
    }

    /**
     * Runs only when the stored versionCode differs from the installed one. It drops the
     * downloaded config so the bundled one is read, and removes the registration id so the next
     * token callback registers again. commit writes synchronously, before _storeAppVersion runs.
     */
    private void _appWasNewlyUpdated()
    {
        // the app has been newly updated - get rid of the downloaded config and of the push
        // registration id stored by the older version, so the token is registered again:
        MdiUtils.log("NativeShellAppModel._appWasNewlyUpdated");
        _configService.removeActiveConfig();
        getPreferences().edit().remove(PROPERTY_REG_ID).commit();
    }

    /**
     * Once an instance exists, later calls return it and ignore the new activity and delegate.
     */
    public static NativeShellAppModel create(Activity __activity, INativeShellAppModelDelegate __delegate)
    {
        if (_instance == null)
            _instance = new NativeShellAppModel(__activity, __delegate);
        return _instance;
    }

    /**
     * Returns null until create has run.
     */
    public static NativeShellAppModel getSharedInstance()
    {
        return _instance;
    }

    public String getState()
    {
        return _state;
    }

    /**
     * The delegate is notified only after the new value is stored. Passing the same String object
     * as the current state returns without a notification.
     */
    public void setState(String newState)
    {
        if (_state == newState) return;

        MdiUtils.log("NativeShellAppModel.setState");
        _state = newState;
        MdiUtils.log("new state is " + _state );
        _delegate.stateChanged(this);
    }

    /**
     * Never returns null; "" stands for no token yet.
     */
    public String getPushToken()
    {
        return _devicePushToken == null ? "" : _devicePushToken;
    }

    /**
     * Order matters. Removing the downloaded config first makes _loadParams read the bundled one.
     * The push service is then reconfigured from static config, the stored id is blanked so
     * registration happens anew, and the delegate is told last, once every field is reloaded.
     */
    public void resetConfig()
    {
        _configService.removeActiveConfig();
        _loadParams();
        _sgiPushService.configure(_extractSgiPushParams(_staticXmlConfigData));
        resetPushRegistrationId();
        _delegate.resourcesUpdated(this);
    }
    /**
     * Rereads whichever config is active, keeping any downloaded file, and notifies the delegate.
     */
    public void updateFromConfig()
    {
        _loadParams();
        _delegate.resourcesUpdated(this);
    }

    /**
     * Requires a loadable config, because every line below calls text on _xmlData. A missing key
     * reads as null; the numeric keys go through Integer.parseInt, which throws on non-numeric
     * text.
     */
    private void _loadParams()
    {
        _xmlData = _loadConfigData();
        MdiUtils.log(this, "_loadParams");
        _configUri = _xmlData.text("configUri");
        _imagesFolderUri = _xmlData.text("imagesFolderUri");

        _homeUri = _xmlData.text("homeUri");
        _firstPageUri = _xmlData.text("firstPageUri");
        _ctLottertocUri = _xmlData.text("tocUri");

        // Seeded only when no state exists, so reloading config never overwrites the current login
        // state.
        if (_state == null)
        {
            _state = _xmlData.text("defaultState");
            if (_state == null) _state = "loggedOut";
        }

        // For example, "15" becomes 15 minutes, which updateResources turns into 900 seconds.
        if (_xmlData.text("minimumUpdateInterval") == null)
            _minimumUpdateInterval = 0;
        else
            _minimumUpdateInterval = Integer.parseInt(_xmlData.text("minimumUpdateInterval"));

        _authCookieName = _xmlData.text("authCookieName");
        _sharedAuthCookieName = _xmlData.text("sharedAuthCookieName");

        // The static config is reread on every load, so a reload also refreshes the static params.
        _staticXmlConfigData = _loadStaticParams();
        _gatherAuthCredentialsForWebServices();

        // verify if the configUri or the homeUri *host domains* have changed
        if (_oldConfigUrlString != null  && _oldHomeUrlString != null)
        {
            try {
                URL oldConfigUrl = new URL(_oldConfigUrlString);
                URL configUrl = new URL(_configUri);
                URL oldHomeUrl = new URL(_oldHomeUrlString);
                URL homeUrl = new URL(_homeUri);
                if (oldConfigUrl.getHost().equalsIgnoreCase(configUrl.getHost()) &&
                        oldHomeUrl.getHost().equalsIgnoreCase(homeUrl.getHost()))
                {
                    _forceReloadOnUpdate = false;
                }
                else
                {
                    _forceReloadOnUpdate = true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // Saved after the comparison so the next reload compares against this load.
        _oldConfigUrlString = _configUri;
        _oldHomeUrlString = _homeUri;
        if(_xmlData.text("splashScreenTimeout")!=null) {
            _splashScreenTimout = Integer.parseInt(_xmlData.text("splashScreenTimeout"));
        } else {
            _splashScreenTimout = 4000;
        }


    }

    public int getSplashScreenTimout() {
        return _splashScreenTimout;
    }

    /**
     * Both the config service and the push service get the config's domain elements as their
     * credentials; the gateway service does not.
     */
    private void _gatherAuthCredentialsForWebServices()
    {
        List<XmlDom> accessDetails = _xmlData.tags("domain");
        _configService.setAuthCredentials(accessDetails);
        _sgiPushService.setAuthCredentials(accessDetails);
    }

    /**
     * Manual path. It bypasses both the interval throttle and the gateway lookup and downloads
     * straight from the given URI.
     */
    public void updateResources(String configUri,List <XmlDom> accessDetails)
    {
        MdiUtils.log("Updating config resources...");
        _lastUpdate = (int) (System.currentTimeMillis() / 1000L);

        _configService.updateConfigData(configUri,accessDetails);
        _configUriSource = "Manually Entered (All future auto updates are now disabled)";
    }

    /**
     *  This is the main way to kick off a dynamic config update manually.
     */
    public void updateResources()
    {
        // Starts an automatic update: it checks the throttle, then asks the gateway for the config
        // URI.
        MdiUtils.log("NativeShellAppModel.updateResources");

        // Throttle example: with an interval of 15, a call 600 s after the last attempt is skipped
        // and one after 1000 s proceeds. With an interval of 0 no call is ever skipped.
        if (_lastUpdate != -1)
        {
            long now = System.currentTimeMillis() / 1000L;
            if (now - _lastUpdate < _minimumUpdateInterval * 60 && _minimumUpdateInterval > 0)
            {
                MdiUtils.log("MinimumUpdateInterval is " + _minimumUpdateInterval + ", skipping update for now.");
                return;
            }
        }

        MdiUtils.log("Updating config resources...");
        // The time is stamped before the request, so failed attempts count toward the throttle
        // too.
        _lastUpdate = (int) (System.currentTimeMillis() / 1000L);

        // Asynchronous. The result arrives in getNativeShellConfigUriSucceeded or
        // getNativeShellConfigUriFailed, and each of them starts the config download.
        _sgiGatewayService.getNativeShellConfigUri();
    }

    @Override
    public void getNativeShellConfigUriFailed(int errorCode, String errorDescription)
    {
        // Falls back to the configUri of the current config, so an update is still attempted.
        _configService.updateConfigData(_configUri, _xmlData.tags("domain"));
        _configUriSource = "Local (from current config xml)";


        // With error code 0 the status shows the given description; any other code shows a generic
        // failure note.
        if (errorCode == 0)
        {
            _configService.status = "Idle (" + errorDescription + ")";
        }
        else
        {
            _configService.status = "Idle (last attempt failed - see log output for details)";
        }
    }

    @Override
    public void getNativeShellConfigUriSucceeded(String configUri)
    {
        // The gateway URI lasts only until the next _loadParams, which reads configUri from the
        // XML again.
        _configUri = configUri;

        _configUriSource = "SGI Gateway";

        _configService.updateConfigData(_configUri, _xmlData.tags("domain"));
    }

    public Boolean isConfigDataDownloaded()
    {
        return _configService.isConfigDataReady();
    }

    public Boolean isConfigUpdating()
    {
        return _configService.isUpdating();
    }

    @Override
    public void configDataUpdated()
    {
        // Reloads params from the freshly downloaded file before the delegate is told, so the
        // delegate sees the new values.
        MdiUtils.log("configDataUpdated");
        _loadParams();
        _delegate.resourcesUpdated(this);
        sendFATrackingEvent("DynamicConfig", "Config_Update_Check_Succeeded", "Succeeded");
    }

    /**
     * Derives loggedIn/loggedOut from whether the auth cookie for the home URI is present and
     * unexpired.
     */
    public void updateLoginStatus()
    {
        MdiUtils.log("NativeShellAppModel.updateLoginStatus");
        // Without authCookieName in the config, login tracking is off entirely.
        if (_authCookieName == null)
        {
            return;
        }
        MdiUtils.log("_authCookieName is " + _authCookieName);
        if (_state.equals("loggedIn") || _state.equals("loggedOut"))
        {
            // ok
        }
        else
        {
            // skip this method for now - wait for an appropriate page view
            return;
        }

        final CookieManager cookieManager = CookieManager.getInstance();
        // Syncs the cookie store before reading, so the cookies read below are current.
        CookieSyncManager.getInstance().sync();

        String cookie = cookieManager.getCookie(_homeUri);
        MdiUtils.log("cookie " + cookie);
        if (cookie == null)
            return;

        String cookieSeparator = ";";
        // Each ";" piece is parsed on its own, and the first cookie whose name matches wins. For
        // example, "sid=abc;auth=xyz" with authCookieName "auth" yields loggedIn.
        String[] cookieArray = Pattern.compile(cookieSeparator).split(cookie);
        HttpCookie authSGICookie = null;
        for (int i =0; i < cookieArray.length; i++)
        {
            HttpCookie foundCookie = HttpCookie.parse(cookieArray[i]).get(0);
            MdiUtils.log(foundCookie.getName());
            if (foundCookie.getName().equals(_authCookieName))
            {
                authSGICookie = foundCookie;
                break;
            }
        }

        if (authSGICookie == null || authSGICookie.hasExpired())
        {
            _loginStatus = false;
        }

        else {
            _loginStatus = true;
        }

        // Goes through setState, so the delegate hears of the state only when setState accepts it
        // as new.
        setState(_loginStatus == false ? "loggedOut" : "loggedIn");
    }

    public INativeShellAppModelDelegate get_delegate() {
        return _delegate;
    }

    /**
     * Later calls, including getPreferences, ask the new delegate for the app name. A delegate
     * that returns a different name therefore switches the preferences file.
     */
    public void set_delegate(INativeShellAppModelDelegate _delegate) {
        this._delegate = _delegate;
    }

    /**
     * Returns an empty map when sgiWebGateway is absent. A missing child element is stored as a
     * null value.
     */
    private HashMap<String,String> _extractSgiGatewayParams(XmlDom staticConfig)
    {
        XmlDom sgiGatewayData = staticConfig.tag("sgiWebGateway");
        HashMap<String, String> params = new HashMap<String, String>();
        if (sgiGatewayData == null)
            return params;
        params.put("baseUri", sgiGatewayData.text("baseUri"));
        params.put("appId", sgiGatewayData.text("appId"));
        params.put("lotteryId", sgiGatewayData.text("lotteryId"));
        params.put("sharedKey", sgiGatewayData.text("sharedKey"));
        params.put("saveBucketName", sgiGatewayData.text("saveBucketName"));
        params.put("useConfigUriRouting", sgiGatewayData.text("useConfigUriRouting"));

        return params;
    }
    /**
     * Returns an empty map when sgiPushService is absent; otherwise it holds exactly baseUri and
     * registerVerb.
     */
    private HashMap<String,String> _extractSgiPushParams(XmlDom staticConfig)
    {
        XmlDom sgiPushServiceData = staticConfig.tag("sgiPushService");
        HashMap<String, String> params = new HashMap<String, String>();
        if (sgiPushServiceData == null)
            return params;
        params.put("baseUri", sgiPushServiceData.text("baseUri"));
        params.put("registerVerb", sgiPushServiceData.text("registerVerb"));
        return params;
    }
    /**
     * Returns null only when the gateway service has not been created.
     */
    public HashMap<String,String> getSgiGatewayInfo()
    {
        if (_sgiGatewayService != null)
            return _sgiGatewayService.getDeviceInfo();
        else
            return null;
    }

    /**
     * An empty name from the delegate selects raw "static_config". Any failure returns null. Both
     * extract methods call tag on the result without a null check, so the resource must exist and
     * parse.
     */
    private XmlDom _loadStaticParams()
    {
        String configResourceName = _delegate.willLoadStaticConfigData(this);

        if (configResourceName.equals("")) configResourceName = "static_config";

        XmlDom data = null;
        try
        {
            int resourceId = MdiUtils.getResourceIdByName(_activity.getPackageName(), "raw", configResourceName);
            InputStream xmlDataStream = _activity.getResources().openRawResource(resourceId);
            data = new XmlDom(xmlDataStream);
            xmlDataStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * A downloaded config.xml takes precedence. If it fails to parse (SAXException), the bundled
     * raw resource is read instead, using the delegate's name or "config" when that name is empty.
     * Returns null if both fail.
     */
    private XmlDom _loadConfigData()
    {
        String configResourceName = _delegate.willLoadConfigData(this);

        if (configResourceName.equals("")) configResourceName = "config";

        XmlDom data = null;
        File downloadedConfig = _configService.getDownloadedFile("config.xml");
        if (downloadedConfig != null)
        {
            try
            {
                data = new XmlDom(MdiUtils.readFileText(downloadedConfig));
                return data;
            }
            catch (SAXException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            int resourceId = MdiUtils.getResourceIdByName(_activity.getPackageName(), "raw", configResourceName);
            InputStream xmlDataStream = _activity.getResources().openRawResource(resourceId);
            data = new XmlDom(xmlDataStream);
            xmlDataStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Returns "" in this class.
     */
    protected String _getAppName()
    {
        return "";
    }
    /**
     * Pausing cancels any running config download, and so does destroy below.
     */
    public void onAppPause() {
        _configService.cancelUpdate();
    }

    public void onAppDestroy() {
        _configService.cancelUpdate();
    }

    public XmlDom getData()
    {
        return _xmlData;
    }
    /**
     * Returns the direct child with that name, or whatever XmlDom.child gives when it is missing.
     */
    public XmlDom getData(String key)
    {
        return _xmlData.child(key);
    }

    public String getImagesFolderUri()
    {
        return _imagesFolderUri;
    }

    public String getHomeUri() {
        return _homeUri;
    }

    /**
     * Returns urls, titles and curConfigUrlIndex for an environment picker. Without an
     * environments element it gives one entry: the current config URI titled "DEFAULT" at index 0.
     */
    public HashMap<String,Object> getConfigEnviros()
    {
        HashMap<String,Object> ret = new HashMap<String,Object>();

        XmlDom configEnvsData = _xmlData.child("environments");
        if (configEnvsData == null)
        {
            ret.put("urls", new String [] {_configUri});
            ret.put("titles", new String [] {"DEFAULT"});
            ret.put("curConfigUrlIndex", new Integer(0));
        }
        else
        {
            List<XmlDom> configUris = configEnvsData.children("configUri");
            String [] urls = new String[configUris.size()];
            String [] titles = new String[configUris.size()];
            int configUriIndex = 0;
            Integer curConfigUrlIndex = 0;

            // The title falls back to the URL. The index is the last URL equal to _configUri after
            // trimming, and stays 0 when none match. For example, URLs u1 (title QA) and "u2 "
            // with _configUri u2 give titles [QA, "u2 "] and index 1.
            for(XmlDom configUri : configUris) {
                urls[configUriIndex] = configUri.text();
                if (configUri.attr("title") != null)
                {
                    titles[configUriIndex] = configUri.attr("title");
                }
                else
                {
                    titles[configUriIndex] = urls[configUriIndex];
                }
                if (urls[configUriIndex].trim().equals(_configUri.trim()))
                {
                    curConfigUrlIndex = configUriIndex;
                }
                configUriIndex++;
            }
            ret.put("urls", urls);
            ret.put("titles", titles);
            ret.put("curConfigUrlIndex", curConfigUrlIndex);
        }

        return ret;
    }

    public String getFirstPageUri() {
        return _firstPageUri;
    }


    /**
     * Reads Settings.Secure.ANDROID_ID; the push-service overload below returns the same value.
     */
    @Override
    public String getDeviceUdid()
    {
        return Settings.Secure.getString(_activity.getContentResolver(),Settings.Secure.ANDROID_ID);
    }

    /**
     * Only restores a still-valid stored id into _devicePushToken. Registration itself is started
     * by the token callback in the constructor.
     */
    public void initPush()
    {
        MdiUtils.log("NativeShellAppModel._initPush");

        String regId = _getRegistrationId();

        if (regId.isEmpty()) {
            MdiUtils.log("push: regId is empty - registering... ");
            // registration happens once the FCM token is fetched in the constructor
        } else {
            _devicePushToken = regId;
            MdiUtils.log("push: GCM regId already in use, no need to register (push token) = " + regId);
        }
    }

    /**
     * Returns true only when Play services are available and no dialog has been shown earlier in
     * this process.
     */
    public boolean checkPlayServices() {

        MdiUtils.log(this,"checkPlayServices");
        if (googlePlayDialogDisplayed)
        {
            MdiUtils.log(this,"GooglePlayDialogDisplayed is now true - skipping dialog.");
            return false;
        }

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity.getBaseContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Set before showing, so even a dialog that throws an Error is never retried this
                // process.
                googlePlayDialogDisplayed = true;
                try
                {
					GooglePlayServicesUtil.getErrorDialog(resultCode, _activity,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
                catch (Error e)
                {
                    MdiUtils.log(this,"checkPlayServices error..." + e);
                }
            } else {
                MdiUtils.log("Push on this device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the id together with the current versionCode, so an app update makes
     * _getRegistrationId report it as empty.
     */
    private void _storeRegistrationId(String regId) {
        final SharedPreferences prefs = getPreferences();
        int appVersion = _getAppVersion();
        MdiUtils.log("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns "" when no id is stored or when the app version changed since it was saved.
     */
    private String _getRegistrationId() {
        SharedPreferences prefs = getPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            MdiUtils.log("Registration not found.");
            return "";
        }
        if (_isAppNewlyUpdated())
        {
            return "";
        }
        return registrationId;
    }

    private Boolean _isAppNewlyUpdated()
    {
        SharedPreferences prefs = getPreferences();
        // With no stored version the default never equals a real versionCode. A first install
        // therefore counts as an update, and the constructor clears config and push id on first
        // launch.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = _getAppVersion();
        if (registeredVersion != currentVersion) {
            MdiUtils.log("App version changed. App has been updated.");
            return true;
        }
        return false;

    }

    /**
     * Writes to the same delegate-named file that getPreferences opens.
     */
    private void _storeAppVersion()
    {
        SharedPreferences prefs = _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
        int appVersion = _getAppVersion();
        MdiUtils.log("Saving app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * The backend call runs off the main thread, and the token is read when the task runs. The
     * outcome arrives later in registerDeviceSucceeded or registerDeviceFailed; onPostExecute only
     * logs on the main thread.
     */
    private void _registerInBackground() {
        final NativeShellAppModel me = this;

        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "Push: Device registered, registration ID=" + fcmPushToken;

                me._devicePushToken = fcmPushToken;

                // send the registration ID to the push service backend
                me._sendRegistrationIdToBackend(fcmPushToken);

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                MdiUtils.log(this,msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Returns versionCode. A lookup failure is rethrown unchecked, and the constructor does not
     * catch it.
     */
    private int _getAppVersion()
    {
        Context context = _activity.getBaseContext();
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 );
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The file name comes from the delegate on every call, so all preference helpers follow the
     * current delegate.
     */
    public SharedPreferences getPreferences()
    {
        return _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
    }

    public void _sendRegistrationIdToBackend(String registrationId)
    {
        // Push
        _sgiPushService.registerDevice(registrationId);
    }

    @Override
    public String getDeviceUdid(SgiPushNotificationService sgiPushNotificationService) {
        return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Splits the home URI's cookie header on ";" and each piece on its first "=" only. For
     * example, "a=1;b=x=y;c" gives a→1, b→x=y and c→"". A missing cookie header gives an empty
     * map.
     */
    @Override
    public HashMap<String, String> getExtraParams(SgiPushNotificationService sgiPushNotificationService) {

        HashMap<String, String> params = new HashMap<String, String>();

        final CookieManager cookieManager = CookieManager.getInstance();

        String cookie = cookieManager.getCookie(_homeUri);
        if (cookie == null)
            return params;

        // collect each of the user's cookies as a name/value pair

        String[] cookieArray = Pattern.compile(";").split(cookie);
        for (int i =0; i < cookieArray.length; i++)
        {
            String[] parts = Pattern.compile("=").split(cookieArray[i], 2);
            params.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        return params;
    }

    /**
     * Returns the raw cookie header for the home URI, which may be null.
     */
    @Override
    public String getCookies(SgiPushNotificationService sgiPushNotificationService) {
        final CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(_homeUri);
    }

    /**
     * Nothing is stored on failure, so the id stays empty and the next token callback registers
     * again.
     */
    @Override
    public void registerDeviceFailed(SgiPushNotificationService sgiPushNotificationService, int statusCode, String errorDescription) {
     	MdiUtils.log(this,"registerDeviceFailed: " + errorDescription);
        Log.d("debug", "Push_Token_Registration_Failed");
        sendFATrackingEvent("Push", "Push_Token_Registration_Failed","Failed");
    }

    /**
     * Storing the id with the current versionCode marks the device as registered for later
     * launches.
     */
    @Override
    public void registerDeviceSucceeded(SgiPushNotificationService sgiPushNotificationService, String registrationId) {
    	MdiUtils.log(this,"registerDeviceSucceeded - storing id");
        Log.d("debug", "Push_Token_Registration_Succeeded");
        _storeRegistrationId(registrationId);
        sendFATrackingEvent("Push", "Push_Token_Registration_Succeeded","Succeeded");
    }

    /**
     * An empty id stored with the current version makes _getRegistrationId report "", so the next
     * token callback re-registers.
     */
    public void resetPushRegistrationId()
    {
        _storeRegistrationId("");
    }

    /**
     * A LinkedHashMap keeps the entries in insertion order for display. Without an activity the
     * map is empty. The package lookup comes first, so a lookup failure also leaves the map empty.
     */
    public Map<String,String> getEnvironmentInfo()
    {

        Map<String,String> info = new LinkedHashMap<String,String>();
        if (_activity == null)
        {
            return info;
        }

        try
        {
            PackageInfo packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
            info.put("App Name", packageInfo.packageName);
            info.put("App Version", packageInfo.versionName);
            info.put("SGI Native Shell Lib", sgiNativeLibraryVersion);
            info.put("MDI Mobile API Lib", "1.0.29");
            info.put("Current Home Page", _homeUri);
            info.put("Dynamic Config Status", _configService.status);
            if (_lastUpdate > 0)
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // _lastUpdate is in seconds; Date expects milliseconds, hence the factor of 1000.
                Date d = new Date(_lastUpdate*1000);
                info.put("Last Config Update Attempt", sdf.format(d));
            }
            else
            {
                info.put("Last Config Update Attempt", "---");
            }
            info.put("Config URL", _configUri);
            info.put("Config URI was retrieved from", _configUriSource);

            info.put("Push Token", getPushToken());
            info.put("UDID", getDeviceUdid());

            HashMap<String, String> sgiGatewayInfo = getSgiGatewayInfo();
            info.put("SGI Gateway Device ID",
                    sgiGatewayInfo != null && sgiGatewayInfo.containsKey("deviceRegId") ?
                            sgiGatewayInfo.get("deviceRegId") : "");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            MdiUtils.log("NativeShellAppModel: Unable to populate environment info!");
        }
        return info;
    }

    /**
     * The flag lives in the delegate-named preferences file and defaults to false.
     */
    public boolean getHasFirstPageBeenDisplayed()
    {
        SharedPreferences prefs = _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
        return prefs.getBoolean("FIRST_PAGE_DISPLAYED",false);
    }

    /**
     * Writes the flag only on the first page view; later calls only read it.
     */
    public void pageWasDisplayed()
    {
        if (getHasFirstPageBeenDisplayed() == false)
            firstPageWasDisplayed();
    }

    public void firstPageWasDisplayed()
    {
        SharedPreferences prefs = _activity.getSharedPreferences(_delegate.getAppName(this), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FIRST_PAGE_DISPLAYED",true);
        editor.commit();
    }

    public void scanStarted(){
        sendFATrackingEvent("Scanner", "Scanning_Initiated", "Initiated", "Scanner");
    }
    /**
     * "USER_CANCELLED" counts as canceled, empty contents as failure, and every other case as
     * success, including null contents with any other error.
     */
    public void scanResultReceived(String contents, String error){
        if(error!=null && error.equals("USER_CANCELLED")) {
            sendFATrackingEvent("Scanner", "Scanning_Canceled", "Canceled","Scanner");
        } else if(contents!=null && contents.equals("")) {
            sendFATrackingEvent("Scanner", "Scanning_Failure", "Failure","Scanner");
        } else {
            sendFATrackingEvent("Scanner", "Scanning_Success", "Success","Scanner");
        }
    }
    public void autoAuthLoggedInUser(){
        sendFATrackingEvent("Auto Auth", "Auto_AuthSuccess", "Success");
    }

    /**
     * Read from sharedAuthCookieName on each _loadParams; null when the key is absent.
     */
    public String getSharedAuthCookieName(){
        return _sharedAuthCookieName;
    }

}
