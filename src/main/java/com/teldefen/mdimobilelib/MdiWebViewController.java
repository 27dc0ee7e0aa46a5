package com.teldefen.mdimobilelib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.autoauth.IMdiAutoAuthDelegate;
import com.teldefen.mdimobilelib.autoauth.MdiAutoAuth;
import com.teldefen.mdimobilelib.uritranslator.MdiUriTranslator;
import com.teldefen.mdimobilelib.uritranslator.MdiUriTranslatorResult;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * WebView client that routes page loads through URI translation, custom cookies, auto-auth and
 * native command interception. It reports page lifecycle and commands to the delegate, and tracks
 * request state as "idle", "loading" or "error".
 */
public class MdiWebViewController extends SystemWebViewClient implements IMdiAutoAuthDelegate {
    private SystemWebView _webView;
    private IMdiWebViewInterface _delegate;
    private String requestStatus;
    private XmlDom _xmlData;
    private CookieManager _cookieManager;
    private String _cordovaJs;
    private MdiAutoAuth _autoAuth;
    private MdiUriTranslator _uriTranslator;
    private List<String> _customCookies;
    private List<String> _processedCookieDomains;
    private Context context;
    private boolean launchingExternalApp;
    public Boolean isSCELLottery;

    //CUSTOM CODE for SCELLottery URI Changes
    String uriProtocol;
    String uriAuthority;
    String uriPath;

    /**
     * Leaves the delegate, web view, config and context unset, so any method that touches them
     * throws until the full constructor path has run.
     */
    public MdiWebViewController(SystemWebViewEngine parentEngine)
    {
        super(parentEngine);
    }

    public MdiWebViewController(SystemWebViewEngine parentEngine, SystemWebView webView, IMdiWebViewInterface delegate,
                                XmlDom xmlData, Context context) {
        super(parentEngine);

        //print out lib version info to logcat
        MdiUtils.log("MdiNativeShell", "--- MDI Mobile API v1.0.29 ---");

        // save instances.
        _delegate = delegate;
        _webView = webView;

        // JellyBean 4.2.2 has a bug with webviews and anchors
        if (Build.VERSION.RELEASE.equals("4.2.2")) {
            _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setGeolocationEnabled(true);

        // enable cookies
        CookieSyncManager.createInstance(_webView.getContext());
        _cookieManager = CookieManager.getInstance();

        // Must be assigned before configure(), because the uri translator is built with this
        // context.
        this.context = context;

        // configure the webview controller.
        configure(xmlData);
        // onPageFinished ignores callbacks while the status is "idle", so no page is processed
        // until onPageStarted moves the status to "loading".
        requestStatus = "idle";

        //detect if sgi lottery app or else
        detectLotteryApp();
    }

    public void clearCookies() {
        _cookieManager.removeAllCookie();
    }

    /**
     * Replaces the translator, auto-auth and cookie lists wholesale. Clearing the processed-domain
     * list lets a domain seen before receive the new cookies on its next load.
     */
    public void configure(XmlDom xmlData) {
        _xmlData = xmlData;

        // init the uri translator.
        _uriTranslator = new MdiUriTranslator(_xmlData.child("redirects"), context);

        // init auto auth.
        _autoAuth = new MdiAutoAuth();
        _autoAuth.init(this, _xmlData, _webView);

        // initialize list of cookies that we've already injected into the cookie jar.
        _processedCookieDomains = new Vector<String>();

        // keep a list of all custom cookies from the config file.
        List<XmlDom> cookies = _xmlData.tags("cookie");
        _customCookies = new Vector<String>();

        for(XmlDom domObj : cookies){
            // Builds "name=value" pairs. A cookie tag without a name or value yields the text
            // "null" in its place.
            _customCookies.add(domObj.text("name") + "=" + domObj.text("value"));
        }

        // set user agent string.
        setUserAgentString();
    }

    /**
     * Rebuilds the user agent as default UA + prefix + "<package> v<version> Mdi Native Shell" +
     * suffix. With no prefix the separator is a single space.
     */
    private void setUserAgentString() {
        // we want to add middle and appending strings to the UA to have proper suffixes/prefixes.
        String middleString = " ";
        String appendingString = "Mdi Native Shell";

        // write our own user-agent string.
        try {
            PackageInfo pInfo = _webView.getContext().getPackageManager().getPackageInfo(_webView.getContext().getPackageName(), 0);

            String version = pInfo.versionName;
            appendingString = _webView.getContext().getPackageName() + " v" + version + " " + appendingString;
        }
        catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // check to see if we got any instructions for user agent.
        String prefix = null;
        String suffix = null;
        XmlDom config = _xmlData.child("customUserAgent");
        if(config != null) {
            prefix = config.text("prefix");
            suffix = config.text("suffix");

            // A customUserAgent block may omit either child. Empty strings keep the concatenation
            // below from inserting "null".
            if(prefix == null) prefix = "";
            if(suffix == null) suffix = "";
        }
        else {
            prefix = "";
            suffix = "";
        }

        // add extra spaces to the prefix/suffix if required.
        if(!suffix.equals("")) suffix = " " + suffix;
        // A prefix of "P" becomes " P ", so it is spaced on both sides between the default UA and
        // the app part.
        if(!prefix.equals("")) prefix = " " + prefix + " ";
        else prefix = middleString;

        // step one: set default user agent string.
        String defaultUserAgentString = _webView.getSettings().getUserAgentString();

        // we've already set the user agent previously, make sure we remove it
        // so we don't keep appending it over and over.
        String[] uaPieces = defaultUserAgentString.split(Pattern.quote(prefix + appendingString));
        defaultUserAgentString = uaPieces[0];

        // build user agent string.
        String userAgentString = defaultUserAgentString + prefix + appendingString + suffix;

        _webView.getSettings().setUserAgentString(userAgentString);
    }

    public void clearAutoAuthCredentials() {
        _autoAuth.clearAllCredentials();
    }

    public void loadUrl(String url) {
        // see if we have to perform any uri translation prior to the actual load.
        MdiUriTranslatorResult translatorResults = _uriTranslator.translateUri(url);

        // External URIs never reach the web view. Cookies and the scheme fix-up below apply only
        // to in-app loads.
        if(translatorResults.shouldOpenExternally) {
            if(translatorResults.launchingNoPopUpExternalApp)
            {
                // Passes the untranslated url, while the dialog path uses the translated one.
                launchExternalApp(url);
            }
            else
            {
                // ask user if they're OK with opening the uri.
                _askUserToOpenExternalUri(translatorResults.translatedUri);
            }
            return;
        }

        // automatically add "file://" if the url has no scheme. this means it's an asset directory path
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if(scheme == null) {
            url = "file:///android_asset/" + url;
        }

        /// set lottery information headers.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("CAppName", "NCELNative");
        headers.put("CAppVers", "1.0.2");
        headers.put("CAppOs", "And");

        // add custom cookies.
        _setCustomCookies(url);

        // Only this package loads with the extra headers. Every other package goes through the
        // Cordova web view without them.
        if(_webView.getContext().getPackageName().equalsIgnoreCase("com.teldefen.ncel")) {
            _webView.loadUrl(url, headers);
        } else {
            CordovaWebView cWebview = _webView.getCordovaWebView();
            cWebview.loadUrl(url);
        }

    }

    /**
     * Injects the config cookies once per domain for this configuration. Later loads of the same
     * domain skip this, so cookies cleared afterwards are not restored.
     */
    private void _setCustomCookies(String url) {
        // parse a domain name out of this url.
        String domain = null;
        try {
            domain = MdiUtils.getDomainName(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // An unparseable url sets no cookies and is not marked as processed.
        if(domain == null) return;

        // have we already added cookies for this domain?
        if(_processedCookieDomains.contains(domain)) return;

        // mark the domain as processed.
        _processedCookieDomains.add(domain);

        // set the cookies for that domain.
        for(String cookieString : _customCookies) {
            _cookieManager.setCookie(domain, cookieString);
        }
    }

    public void hide() {
        _webView.setVisibility(View.INVISIBLE);
    }

    public void show() {
        _webView.setVisibility(View.VISIBLE);
    }

    public void remove() {
        _webView.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        Log.d("debug","onPageStarted"+url);
        requestStatus = "loading";
        _delegate.onPageLoadStarted(this, url);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

        // This error description is dropped without a status change or delegate callback.
        if (description.equals("net::ERR_CACHE_MISS")) {
            return;
        }
        else {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            requestStatus = "error";
            _delegate.onError(this, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // A finish that arrives without a preceding start, or after an intercepted load reset the
        // status, is ignored.
        if(requestStatus.equals("idle")) return;

        super.onPageFinished(webView, url);
        Log.d("debug","onPageFinished"+url);

        // if we got an error, don't process further
        if(requestStatus.equals("error")) {
            MdiUtils.log(this, "received error during load.");
            // Resets the status so the next load is processed normally. onError has already been
            // sent.
            requestStatus = "idle";
            return;
        }
        requestStatus = "idle";

        // Runs before the delegate is notified, so the delegate's page scripts can rely on the
        // Cordova bridge.
        injectCordovaJs();

        _delegate.onPageLoadFinished(this, url);

        // see if we have to auto-login.
        _autoAuth.scanResponse(webView, url);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
        // check to see if we should use autoauth to log in.
        // credentials are only handed to the host that the page itself was loaded from.
        String pageUrl = webView.getUrl();
        String pageHost = (pageUrl != null) ? Uri.parse(pageUrl).getHost() : null;
        Map<String, String> loginDetails = null;
        // Both hosts must be non-null and match case-insensitively. If no details are found the
        // Cordova base client answers (it cancels the request when nothing else has credentials).
        if(pageHost != null && host != null && pageHost.equalsIgnoreCase(host)) {
            loginDetails = _autoAuth.getBasicAuthDetailsForUrl(pageUrl);
        }
        if(loginDetails != null) {
            handler.proceed(loginDetails.get("userName"), loginDetails.get("password"));
        }
        else super.onReceivedHttpAuthRequest(webView, handler, host, realm);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // The Cordova base client gets first refusal on every navigation.
        if(super.shouldOverrideUrlLoading(webView, url))
            return true;
        // see if we need to open any urls in external apps.
        MdiUriTranslatorResult translatorResults = _uriTranslator.translateUri(url);

        if(translatorResults.shouldOpenExternally) {
            // SCELLOTTERY CHANGES
            if ((url.contains(".pdf")) && (isSCELLottery)) {
                String basic_auth = _autoAuth._getBasicAuthCredentialsForSCELApp();
                if (basic_auth != null && !basic_auth.isEmpty()) {
                    try {
                        URL aURL = new URL(url);
                        uriProtocol = aURL.getProtocol();
                        uriAuthority = aURL.getAuthority();
                        uriPath = aURL.getPath();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    translatorResults.translatedUri = uriProtocol + "://" + basic_auth + uriAuthority + uriPath;
                }
            }


            if(translatorResults.launchingNoPopUpExternalApp)
            {
                launchExternalApp(url);
            }
            else
            {
                // ask user if they're OK with opening the uri.
                _askUserToOpenExternalUri(translatorResults.translatedUri);
            }
            requestStatus = "idle";
            return true;
        }


        // see if we have a "native" command here that we want to intercept.
        if(!Uri.parse(url).getScheme().toLowerCase(Locale.US).equals("eitcommand") &&
            !Uri.parse(url).getScheme().toLowerCase(Locale.US).equals("sgi")) {
            // let's see if we want to do auto-auth.
            if(_autoAuth.scanRequest(url)) {
                // set request status to idle since we won't get a change to handle the request
                // because we're overriding it here.
                requestStatus = "idle";
                return true;
            }

            // run through things in a delegate.
            if(_delegate.shouldOverrideUrlLoading(this, url)) {
                return true;
            }

            return false;
        }
        MdiUtils.log(this, "intercepted command from webview...");
        MdiUtils.log(url);

        String[] split = url.split(":");
        String commandName = split[1].substring(2);
        String[] params = Arrays.copyOfRange(split, 2, split.length);

        // fire off the command event.
        this._delegate.onCommandReceived(this, commandName, params);

        requestStatus = "idle";
        return true;
    }

    public void launchExternalApp(String uri)
    {
        Intent LaunchIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));

        // start in a new task that is cleared when the task is reset.
        LaunchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        try {
            context.startActivity(LaunchIntent);
        } catch (ActivityNotFoundException e) {
            // no installed app opens this uri.
            e.printStackTrace();
        }
    }

    public void launchExternalApp(Context context, String appPackage) {

        PackageManager pm = context.getPackageManager();
        Intent LaunchIntent;
        if(isPackageInstalled(appPackage, pm))
        {
            LaunchIntent = pm.getLaunchIntentForPackage(appPackage);
            // getLaunchIntentForPackage can return null for an app that has no launcher activity.
            context.startActivity(LaunchIntent);
            launchingExternalApp = true;
        } else {
            String appPlayStoreUrl = "https://play.google.com/store/apps/details?id=" + appPackage;
            try {
                pm.getPackageInfo("com.android.vending", 0);
                // Android version includes Market app.
                appPlayStoreUrl = "market://details?id=" + appPackage;
            } catch (Exception e) {
                // do nothing; loads web page if Market app not available on device.
            }
            Intent LaunchAnywayIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(appPlayStoreUrl));
            LaunchAnywayIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(LaunchAnywayIntent);
        }
    }

    private boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            pm.getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void _askUserToOpenExternalUri(final String uri) {
        // ask whether user wants to leave the app.
        AlertDialog.Builder alert = new AlertDialog.Builder(_webView.getContext());
        // Dialog texts can be overridden through these preference keys. The positive button label
        // is fixed.
        SharedPreferences sf = context.getSharedPreferences("sg_lottery", Context.MODE_PRIVATE);
        alert.setTitle(sf.getString("leave_app_title", "You are about to leave the app"));
        alert.setMessage(sf.getString("leave_app_msg", "Are you sure you want to do this?"));

        final MdiWebViewController me = this;

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Both checks require the translator to have flagged an external-app launch. Any
                // other case opens the uri with ACTION_VIEW.
                if(_uriTranslator.launchingExternalApp && uri.contains("NYLotteryApp"))
                    launchExternalApp(context, "air.com.eprize.nylottery.app.NYLotteryApp");
                else if (_uriTranslator.launchingExternalApp && uri.contains("com.nyl.D3"))
                    launchExternalApp(context, "com.nyl.D3");
                else
                {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    try {
                        me._webView.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no installed app opens this uri.
                        e.printStackTrace();
                    }
                }
            }
        });

        alert.setNegativeButton(sf.getString("button_cancel", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    @Override
    public void mdiAutoAuthDidStartAuthRequest(MdiAutoAuth autoAuth)
    {
        MdiUtils.log(this, "mdiAutoAuthDidStartAuthRequest");
    }

    @Override
    public void mdiAutoAuthDidFinishAuthRequest(MdiAutoAuth autoAuth, String redirectUri) {
        MdiUtils.log(this, "mdiAutoAuthDidFinishAuthRequest");
        MdiUtils.log(redirectUri);

        // Loads the redirect first and then reports the login to the delegate.
        loadUrl(redirectUri);
        _delegate.autoAuthLoggedInUser(this);
    }

    @Override
    public boolean mdiAutoAuthIsUserLoggedIn() {
        return _delegate.isUserLoggedIn();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The Cordova base client checks the request allow list and remaps the resource.
        return super.shouldInterceptRequest(view, url);
    }

    public WebView get_webView () { return _webView; }

    /**
     * The asset is read once and cached. The "javascript:" prefix is needed for the loadUrl path
     * before KitKat.
     */
    private void injectCordovaJs() {
        // inject the cordova files for communication with webview.
        if(_cordovaJs == null) {
            _cordovaJs = "javascript:" + MdiUtils.loadTextFileFromAssets(_webView.getContext(), "cordova.android.js");
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            _webView.evaluateJavascript(_cordovaJs, null);
        } else {
            _webView.loadUrl(_cordovaJs);
        }
    }

    public void detectLotteryApp(){
        if(context.getPackageName().equalsIgnoreCase("com.dravotec.scellottery")) {
            isSCELLottery = true;
        }
        else {
            isSCELLottery = false;
        }
    }
}
