/*
 * The activity builds the shell in onCreate: the app model first, with this class as its delegate,
 * then Cordova, the web view controller, the reveal menu and the first page. Afterwards three
 * callback paths keep them in step. The controller reports page loads, errors and commands through
 * IMdiWebViewInterface, which updates the model's page-displayed flag and login status. The model
 * reports resourcesUpdated and stateChanged, which reconfigure the controller and refresh the
 * menu. Lifecycle methods pair the push receiver's registration between onResume and onPause and
 * pass activity and permission results on to Cordova and the Flutter fragments.
 */
package com.teldefen.mdinativeshelllib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.teldefen.mdimobilelib.IMdiWebViewInterface;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.MdiWebViewController;
import com.teldefen.mdimobilelib.views.revealmenu.IMdiRevealMenuDelegate;
import com.teldefen.mdimobilelib.views.revealmenu.MdiRevealMenu;
import com.teldefen.mdimobilelib.views.splashscreen.MdiSplashScreen;
import com.teldefen.mdinativeshelllib.models.INativeShellAppModelDelegate;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.MdiCordovaConfigXmlParser;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.plugin.common.MethodChannel;

/**
 * The shell's central activity: the app model, the Cordova web view driven by an
 * MdiWebViewController, the reveal menu, the splash and the Flutter container. An app extends it
 * and sets _appDelegate.
 */
public class NativeShellActivity extends AppCompatActivity
        implements IMdiWebViewInterface, IMdiRevealMenuDelegate, INativeShellAppModelDelegate {

    public static final String TAG = "NativeShellActivity";
    /**
     * Replaced by each onCreate and not cleared in this class, so getSharedInstance returns null
     * until the first onCreate.
     */
    private static NativeShellActivity _sharedInstance;

    /**
     * Read in onCreate, onResume, onPause and buttonEngaged; a subclass must set it before this
     * onCreate ends for onNativeShellReady to reach it.
     */
    public INativeShellAppDelegate _appDelegate;
    public NativeShellAppModel _appModel;
    // the preferences file MdiWebViewController reads its dialog texts from
    public String mypreference = "sg_lottery";
    public SystemWebView _webView;
    public MdiWebViewController _webViewController;
    public CordovaWebView _cordovaWebView;
    public MdiRevealMenu _revealMenu;
    public boolean isFlutterView;
    public FrameLayout fWebview;
    public FrameLayout flutterEmptyFrame;
    public int frameEmptyId;
    public LinearLayout linearLayout;
    public MethodChannel methodChannel;
    public String promoString;
    public Class<?> captureActivityClass = BarcodeCaptureActivity.class;

    private CordovaInterfaceImpl _cordovaInterface;
    /**
     * One receiver instance, so the registration made in every onResume is the same object that
     * onPause unregisters.
     */
    private final BroadcastReceiver _pushReceiver = new BroadcastReceiver();

    public static NativeShellActivity getSharedInstance() {
        return _sharedInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _sharedInstance = this;
        // Layouts and views are looked up by name in the app's package through id(); a name the
        // app does not define gives 0.
        setContentView(id("layout", "activity_native_shell"));

        // Created before the web view and menu, because the controller, the menu and the first URL
        // all read its data and state.
        _appModel = NativeShellAppModel.create(this, this);

        fWebview = findViewById(id("id", "framlayout_webview"));
        linearLayout = findViewById(id("id", "flutter_container"));
        frameEmptyId = id("id", "framlayout_flutter_empty");
        flutterEmptyFrame = findViewById(frameEmptyId);

        // Cordova, configured from res/xml/cordova.xml
        ConfigXmlParser parser = new MdiCordovaConfigXmlParser();
        // Parsing must come first: init below takes the plug-in entries and preferences it read.
        parser.parse(this);
        _cordovaInterface = new CordovaInterfaceImpl(this);
        _webView = findViewById(id("id", "cordova_webview"));
        SystemWebViewEngine engine = new SystemWebViewEngine(_webView);
        _cordovaWebView = new CordovaWebViewImpl(engine);
        _cordovaWebView.init(_cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        // Gives the interface the plug-in manager, which it uses for the activity and permission
        // results forwarded below.
        _cordovaInterface.onCordovaInit(_cordovaWebView.getPluginManager());

        _webViewController = new MdiWebViewController(engine, _webView, this, _appModel.getData(), this);
        // As the WebViewClient, the controller receives page events and passes them back through
        // the IMdiWebViewInterface methods of this class.
        _webView.setWebViewClient(_webViewController);

        // The third argument is true when no downloaded config exists, so the menu takes its
        // images from bundled resources; resourcesUpdated sets the same flag again later.
        _revealMenu = new MdiRevealMenu(this, _appModel.getData("menu"), !_appModel.isConfigDataDownloaded(),
                this, _appModel.getState());

        // On a first start with a first-page URI, that page loads; once onPageLoadFinished has
        // marked a page as displayed, or with no first-page URI, the home URI loads instead.
        _webViewController.loadUrl(_appModel.getHasFirstPageBeenDisplayed() || _appModel.getFirstPageUri() == null
                ? _appModel.getHomeUri() : _appModel.getFirstPageUri());

        // The delegate is told last, when the model, web view and menu all exist.
        if (_appDelegate != null) _appDelegate.onNativeShellReady(this);
    }

    private int id(String type, String name) {
        return MdiUtils.getResourceIdByName(getPackageName(), type, name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // in-app alerts for pushes received while the app is in the foreground
        IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        // Exported, because the receive action is broadcast from outside the app's process.
        ContextCompat.registerReceiver(this, _pushReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        if (_appDelegate != null) _appDelegate.onNativeShellResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with onResume: unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        unregisterReceiver(_pushReceiver);
        if (_appDelegate != null) _appDelegate.onNativeShellPause(this);
        _appModel.onAppPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _appModel.onAppDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cordova plug-ins that started an activity get its result through the interface.
        _cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the Flutter plug-ins get the results through the fragment, as Flutter asks of its host
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f instanceof FlutterFragment) f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // A JSONException is only logged; the Flutter fragments have already received the
            // results.
            _cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            MdiUtils.log(this, "permission result: " + e);
        }
    }

    /** Starts the dynamic config update. */
    public void checkForAppUpdate() {
        _appModel.updateResources();
    }

    public void _loadUriInWebView(String uri) {
        _webViewController.loadUrl(uri);
    }

    public void didFinishDisplaying(MdiSplashScreen splashScreen) {
        MdiUtils.log(this, "didFinishDisplaying");
    }

    /** Warns that the camera has no autofocus; OK and Cancel reach the delegate. */
    public void showCameraWarning(final IMdiAlertDialogDelegate delegate) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Camera");
        alert.setMessage("This camera has no autofocus, so barcodes may be hard to read.");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The delegate receives the Builder, not the dialog that show() created.
                delegate.mdiAlertDialogOkPressed(alert);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                delegate.mdiAlertDialogCancelPressed(alert);
            }
        });
        alert.show();
    }

    /** Asks for a URL and loads it in the web view. */
    public void enterUrl() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Enter URL")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is loaded unchanged, even when it is empty.
                        _loadUriInWebView(input.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ******* IMdiRevealMenuDelegate *******
    @Override
    public void buttonEngaged(MdiRevealMenu revealMenu, String url, String title) {
        // Only "showDebugMenu" with a delegate that enables the debug view does anything; any
        // other button URL is ignored here.
        if ("showDebugMenu".equals(url) && _appDelegate != null && _appDelegate.shouldEnableDebugView()) {
            Intent intent = new Intent(this, DebugInfoActivity.class);
            // The debug screen gets the model's config environments as an extra.
            intent.putExtra("configEnviros", _appModel.getConfigEnviros());
            startActivity(intent);
        }
    }

    @Override
    public void nativeShellMenuOpened() {
        MdiUtils.log(this, "nativeShellMenuOpened");
    }

    @Override
    public void nativeShellMenuWillClose() {
        MdiUtils.log(this, "nativeShellMenuWillClose");
    }

    @Override
    public void nativeShellMenuClosed() {
        MdiUtils.log(this, "nativeShellMenuClosed");
    }

    // ******* IMdiWebViewInterface *******
    @Override
    public boolean shouldOverrideUrlLoading(MdiWebViewController wvc, String url) {
        // Returns false for every URL, so this class never takes over a load.
        return false;
    }

    @Override
    public boolean isUserLoggedIn() {
        // Logged in only when the state equals "loggedIn"; a null state gives false.
        return "loggedIn".equals(_appModel.getState());
    }

    @Override
    public void autoAuthLoggedInUser(MdiWebViewController wvc) {
        _appModel.autoAuthLoggedInUser();
    }

    @Override
    public void onPageLoadStarted(MdiWebViewController wvc, String url) {
    }

    @Override
    public void onPageLoadFinished(MdiWebViewController wvc, String url) {
        // Marking the page as displayed means a later onCreate loads the home URI; the login
        // status is refreshed after each finished page.
        _appModel.pageWasDisplayed();
        _appModel.updateLoginStatus();
    }

    @Override
    public void onError(MdiWebViewController wvc, int errorCode, String description, String failingUrl) {
        onReceivedError(errorCode, description, failingUrl);
    }

    public void onReceivedError(int errorCode, String description, String failingUrl) {
        MdiUtils.log(this, "onReceivedError " + errorCode + " " + description + " " + failingUrl);
    }

    @Override
    public void onCommandReceived(MdiWebViewController wvc, String command, String[] arguments) {
        // Only "showToast" with at least one argument acts; any other command is ignored.
        if (command.equals("showToast") && arguments.length > 0) {
            Toast.makeText(this, arguments[0], Toast.LENGTH_LONG).show();
        }
    }

    // ******* INativeShellAppModelDelegate *******
    @Override
    public String getAppName(NativeShellAppModel appModel) {
        // Requires the application label to be a string resource, because labelRes is passed to
        // getString as it is.
        return getString(getApplicationInfo().labelRes);
    }

    @Override
    public String getUserAgentBase(NativeShellAppModel appModel) {
        return WebSettings.getDefaultUserAgent(this);
    }

    @Override
    public String willLoadStaticConfigData(NativeShellAppModel appModel) {
        // Both config hooks return "" here.
        return "";
    }

    @Override
    public String willLoadConfigData(NativeShellAppModel appModel) {
        return "";
    }

    @Override
    public void resourcesUpdated(NativeShellAppModel appModel) {
        // The controller is reconfigured first, then the menu's image source and items; the home
        // page reloads only when the model asks for it through _forceReloadOnUpdate.
        _webViewController.configure(appModel.getData());
        _revealMenu._loadImagesFromRes = !appModel.isConfigDataDownloaded();
        _revealMenu.updateMenuItems(appModel.getData("menu"), appModel.getState());
        if (appModel._forceReloadOnUpdate) _loadUriInWebView(appModel.getHomeUri());
    }

    @Override
    public void stateChanged(NativeShellAppModel appModel) {
        // Only the menu depends on the state, so only the menu items are rebuilt.
        _revealMenu.updateMenuItems(appModel.getData("menu"), appModel.getState());
    }
}
