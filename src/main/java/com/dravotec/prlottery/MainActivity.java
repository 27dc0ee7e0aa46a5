/*
 * Runs one screen that switches between the inherited web view and a Flutter module shown in an
 * empty frame. Web navigation, menu taps, deep links and Dart calls each pick a screen and pass
 * its name under the "message" key to a FlutterFragmentView, or switch back to the web view and
 * remove that fragment. One FlutterEngine is kept in FlutterEngineCache under a fixed key, and a
 * MethodChannel on CHANNEL carries calls from Dart. Screens that need the camera store their name
 * in menuLabel before asking, so onRequestPermissionsResult can open the right one. onCreate must
 * set loadOnCreate before flutterModuleNavigation runs, because only that first call starts the
 * engine and creates fragmentManager and methodChannel.
 */
package com.dravotec.prlottery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.teldefen.mdimobilelib.IMdiWebViewInterface;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.MdiWebViewController;
import com.teldefen.mdimobilelib.views.revealmenu.MdiRevealMenu;
import com.teldefen.mdimobilelib.views.splashscreen.IMdiSplashScreenDelegate;
import com.teldefen.mdinativeshelllib.INativeShellAppDelegate;
import com.teldefen.mdinativeshelllib.NativeShellActivity;
import com.teldefen.mdinativeshelllib.locale.LocaleHelper;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;

public class MainActivity extends NativeShellActivity
        implements	IMdiWebViewInterface, INativeShellAppDelegate, IMdiSplashScreenDelegate {

    /**
     * Request code for every camera request made here; onRequestPermissionsResult acts only on
     * this code.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    public AppCompatActivity _mainActivity;
    /**
     * Cleared by the first finished page load, so onPageLoadFinished hides the splash screen only
     * once.
     */
    boolean firstLaunch = true;
    /**
     * Page to reload when an error page is reached with the network back; starts as the home URI
     * once the shell is ready.
     */
    String lastLoadedUrl;

    public FlutterEngine flutterEngine;
    public static final String CHANNEL = "com.flutter.sg/prlottery";
    /**
     * Set only by the first flutterModuleNavigation call; loadFlutterFragmentView uses it to place
     * the fragment.
     */
    public FragmentManager fragmentManager;
    /**
     * Static, and true only from onCreate until the end of the next flutterModuleNavigation call.
     */
    public static boolean loadOnCreate = false;
    /**
     * Static name of the screen waiting on the camera permission: "Promotions", "My Entries" or
     * "PromotionsAwareness", read back when the permission result arrives.
     */
    public static String menuLabel;
    Context ctx;

    public FlutterFragment flutterFragment;
    Activity activity;

    /**
     * Sets the inherited delegate field in the constructor, so it already holds this instance when
     * the base onCreate runs.
     */
    public MainActivity() {
        _appDelegate = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _mainActivity = this;
        ctx = this;
        // Must be set before flutterModuleNavigation below, or the engine is never started or
        // cached for this launch.
        loadOnCreate = true;

        // Activity brought to the front of an existing task: close this instance
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Returns without setting the locale or building the engine.
            finish();
        } else {
            // Sets the language before the first screen is chosen.
            updateLangOnSelectedConfig();
            flutterModuleNavigation(getIntent().getData());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("debug", "onNewIntent called in MainActivity" + intent.getData());
        // loadOnCreate is false by now, so this call only opens a screen when the intent carries a
        // URI, and it reuses the cached engine.
        flutterModuleNavigation(intent.getData());
        // Called after navigation so that later getIntent calls return this intent.
        setIntent(intent);
    }

    //App Lifecyle Methods
    @Override
    public void onNativeShellPause(NativeShellActivity activity) {
        Log.d(TAG, "onNativeShellPause");
    }

    @Override
    public  void onNativeShellResume(NativeShellActivity activity) {
        Log.d(TAG, "onNativeShellResume");
    }

    @Override
    public void onNativeShellReady(NativeShellActivity activity) {
        checkForAppUpdate();
        // Seeds the reload target, so an error page reached before any navigation reloads the home
        // page.
        lastLoadedUrl = this._appModel.getHomeUri();
    }

    /**
     * Chooses the locale from the title of the selected config: a title containing "Spanish" gives
     * "es" and any other gives "en". For titles {"Prod", "Prod Spanish"} and index 1, the locale
     * is "es". The config map must hold both keys, with the index inside the titles array.
     */
    private void updateLangOnSelectedConfig() {
        Integer selConfigIndex = (Integer) _appModel.getConfigEnviros().get("curConfigUrlIndex");
        String[] titles = (String[]) _appModel.getConfigEnviros().get("titles");
        String curSelConfigTitle = titles[selConfigIndex];

        if (curSelConfigTitle.contains("Spanish")) {
            LocaleHelper.setLocale(this, "es");
            Log.d(TAG, "Language set to Spanish");
        } else {
            LocaleHelper.setLocale(this, "en");
            Log.d(TAG, "Language set to English");
        }

        // Saves the leave-app dialog texts and cancel label under fixed keys in the private
        // preferences file named by mypreference.
        SharedPreferences.Editor editor = getSharedPreferences(mypreference, Context.MODE_PRIVATE).edit();
        editor.putString("leave_app_title", getString(R.string.leave_app_title));
        editor.putString("leave_app_msg", getString(R.string.leave_app_msg));
        editor.putString("button_cancel", getString(R.string.button_cancel));
        editor.apply();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the saved language, so resources load in that locale from
        // the start of the activity.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    //Overridden parent methods
    @Override
    public boolean shouldOverrideUrlLoading(MdiWebViewController controller, String url) {
        super.shouldOverrideUrlLoading(controller, url);

        // Matched with contains, so the path matches wherever it appears in the URL.
        if (url.contains("mobileapp/promotions")){
            menuLabel = "Promotions";
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            } else {
                flutterEmptyFrame.setVisibility(View.VISIBLE);

                Bundle bundle = new Bundle();
                bundle.putString("message", "Promotions");
                loadFlutterFragmentView(bundle);
            }


            // Still true while the permission request is pending; the result handler opens the
            // screen later.
            return true;

        } else if (url.contains("mobileapp/eplayslip")) {
            flutterEmptyFrame.setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            bundle.putString("message", "ePlayslip");
            loadFlutterFragmentView(bundle);

            return true;

        }

        // Only URLs with "://" or the "goHome" value change lastLoadedUrl; setLastLoadedUrl
        // ignores anything else.
        if ( !isErrorPage(url) ) {
            setLastLoadedUrl(url);
            return false;
        } else {
            if (isNetworkConnected()) {
                // With no network nothing is loaded, and the error page stays on screen.
                controller.loadUrl(lastLoadedUrl);
            }
            return true;
        }
    }



    @Override
    public void buttonEngaged(MdiRevealMenu revealMenu, String url, String title) {
        super.buttonEngaged(revealMenu, url, title);

        // Only the ePlayslip check uses the lowercased, trimmed title; the other checks compare
        // the title as given.
        String lowerTitle = title.toLowerCase().trim();
        if (lowerTitle.contains(MdiRevealMenu.ePlayslip)) {
            linearLayout.setVisibility(View.VISIBLE);
            flutterEmptyFrame.setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            bundle.putString("message", "ePlayslip");
            loadFlutterFragmentView(bundle);

            return;
        } else if (title.contains(MdiRevealMenu.promotions)) {
            menuLabel = "Promotions";
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            } else {
                flutterEmptyFrame.setVisibility(View.VISIBLE);

                Bundle bundle = new Bundle();
                bundle.putString("message", "Promotions");
                loadFlutterFragmentView(bundle);
            }

            return;

        } else if (title.contains(MdiRevealMenu.login) || title.contains(MdiRevealMenu.logout)) {
            // Login and logout both clear the shell's login and Flutter flags before opening the
            // same Login screen.
            _revealMenu.isPRLogin = false;
            _revealMenu.isFlutter = false;
            linearLayout.setVisibility(View.VISIBLE);
            flutterEmptyFrame.setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            bundle.putString("message", "Login");
            loadFlutterFragmentView(bundle);

            return;

        } else if (title.contains(MdiRevealMenu.myAccount)) {
            linearLayout.setVisibility(View.VISIBLE);
            flutterEmptyFrame.setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            bundle.putString("message", "MyInfo");
            loadFlutterFragmentView(bundle);

            return;

        } else if (title.contains(MdiRevealMenu.register)) {
            linearLayout.setVisibility(View.VISIBLE);
            flutterEmptyFrame.setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            bundle.putString("message", "Register");
            loadFlutterFragmentView(bundle);

            return;

        } else if(title.contains(MdiRevealMenu.myEntries)) {
            // Stored before the request, so a later grant opens My Entries.
            menuLabel = "My Entries";
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            } else {
                linearLayout.setVisibility(View.VISIBLE);
                flutterEmptyFrame.setVisibility(View.VISIBLE);

                Bundle bundle = new Bundle();
                bundle.putString("message", "MyEntries");
                loadFlutterFragmentView(bundle);
            }

            return;

        } else if (title.contains(MdiRevealMenu.feedback)) {
            linearLayout.setVisibility(View.VISIBLE);
            flutterEmptyFrame.setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            bundle.putString("message", "feedback");
            loadFlutterFragmentView(bundle);

            return;
        }

        // Any title not matched above shows the web view.
        isFlutterView = false;
        Log.d("debug", "Value of _revealMenu.isFlutterView MainActivity"+isFlutterView);

        fWebview.setVisibility(View.VISIBLE);
        flutterEmptyFrame.setVisibility(View.GONE);

        // Removes the Flutter fragment, so it does not stay attached behind the web view.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("flutter_fragment");
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }

        // Example: "goHome" offline becomes the home URI and the error page is shown; online it
        // becomes the home URI and is loaded. A URL with neither "://" nor "goHome" leaves
        // lastLoadedUrl unchanged, so the previous page is loaded again.
        if (!isNetworkConnected()) {
            setLastLoadedUrl(url);
            showErrorPage();
        } else {
            if (!isErrorPage(url)) {
                setLastLoadedUrl(url);
                if (isNetworkConnected()) {
                    _webView.loadUrl(lastLoadedUrl);
                }
                return;
            }
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        super.onReceivedError(errorCode, description, failingUrl);
        // Hides the splash first, so the error page can be seen even when no page has finished
        // loading.
        updateSplashScreenState();
        // showErrorPage does nothing while a network is connected.
        showErrorPage();
    }

    @Override
    public void onPageLoadFinished(final MdiWebViewController webViewController, String url) {
        super.onPageLoadFinished(webViewController, url);

        if (firstLaunch) {
            firstLaunch = false;
            updateSplashScreenState();
        }
    }

    //Supporting Methods
    public void updateSplashScreenState() {
        // The splash frame id is looked up by name at run time. Repeated calls do nothing once the
        // frame is gone.
        FrameLayout splashView = findViewById(MdiUtils.getResourceIdByName(this.getPackageName(),"id", "framlayout_splash"));

        if (splashView.getVisibility() == View.VISIBLE) {
            splashView.setVisibility(View.GONE);
            // The action bar is shown at the moment the splash frame is hidden.
            this.getSupportActionBar().show();
        }
    }

    /**
     * Accepts only absolute URLs, or "goHome", which maps to the home URI; other values leave the
     * stored URL as it was.
     */
    public void setLastLoadedUrl(String url) {
        if (url.contains("://")) {
            lastLoadedUrl = url;
        } else if(url.equalsIgnoreCase("goHome")) {
            lastLoadedUrl = this._appModel.getHomeUri();
        }
    }

    /**
     * True for the bundled connection-error pages and for the "prlottery:reload" link those pages
     * can trigger.
     */
    public boolean isErrorPage(String url) {
        return url.contains("android_asset/connection-error") ||
                url.equalsIgnoreCase("prlottery:reload");
    }

    public void showErrorPage() {
        if (!isNetworkConnected()) {
            String lang = LocaleHelper.getLanguage(getApplicationContext());
            // The asset is chosen by the saved language, so "es" loads connection-error-es.html.
            _webView.loadUrl("file:///android_asset/connection-error-" + lang + ".html");
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Only the camera is requested with this code, so each array holds one entry. On a grant,
     * menuLabel picks the screen: Promotions, My Entries, or Promotions for the awareness flow. On
     * a denial, the awareness flow goes back to its page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_CAMERA_REQUEST_CODE:{
                for (int index = 0; index < permissions.length; index++) {
                    String permission = permissions[index];
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        // No rationale after a denial means the system will not ask again, so only
                        // the app settings can grant the permission now.
                        if(!shouldShowRequestPermissionRationale(permission)){
                            if (menuLabel.equals("PromotionsAwareness")) {
                                _revealMenu.isPRLogin = false;
                                _revealMenu.isFlutter = false;
                                linearLayout.setVisibility(View.VISIBLE);
                                flutterEmptyFrame.setVisibility(View.VISIBLE);

                                Bundle bundle = new Bundle();
                                bundle.putString("message", "AwarenessPage");
                                loadFlutterFragmentView(bundle);
                            }
                            // The settings dialog is shown for every screen, not only the
                            // awareness flow.
                            appSettingsDialog();

                        } else if (Manifest.permission.CAMERA.equals(permission)) {
                            // Rationale still allowed: a toast asks the user to accept on the next
                            // try.
                            Toast.makeText(this, "Please accept the Camera Permission !!", Toast.LENGTH_LONG).show();
                            if (menuLabel.equals("PromotionsAwareness")) {
                                _revealMenu.isPRLogin = false;
                                _revealMenu.isFlutter = false;
                                linearLayout.setVisibility(View.VISIBLE);
                                flutterEmptyFrame.setVisibility(View.VISIBLE);

                                Bundle bundle = new Bundle();
                                bundle.putString("message", "AwarenessPage");
                                loadFlutterFragmentView(bundle);
                            }
                        }
                    } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (menuLabel.equals("Promotions")) {
                            flutterEmptyFrame.setVisibility(View.VISIBLE);

                            Bundle bundle = new Bundle();
                            bundle.putString("message", "Promotions");
                            loadFlutterFragmentView(bundle);
                        } else if (menuLabel.equals("My Entries")) {
                            linearLayout.setVisibility(View.VISIBLE);
                            flutterEmptyFrame.setVisibility(View.VISIBLE);

                            Bundle bundle = new Bundle();
                            bundle.putString("message", "MyEntries");
                            loadFlutterFragmentView(bundle);
                        } else if (menuLabel.equals("PromotionsAwareness")) {
                            flutterEmptyFrame.setVisibility(View.VISIBLE);

                            Bundle bundle = new Bundle();
                            bundle.putString("message", "Promotions");
                            loadFlutterFragmentView(bundle);
                        }
                    }
                }

            }
            break;
        }
    }

    /**
     * Ok opens this package's system details page in a new task; Cancel only closes the dialog.
     * The dialog is built on the web view's context.
     */
    private void appSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_webView.getContext());
        builder.setTitle("PR Lottery");
        builder.setMessage("Please go to the App Settings and accept the camera permission for enter ticket !! ");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    /**
     * Removes any fragment with the "flutter_fragment" tag, then places a new FlutterFragmentView
     * with the given arguments under that tag. Every other switch back to the web view finds the
     * fragment by that tag.
     */
    public void loadFlutterFragmentView(Bundle bundle){
        isFlutterView = true;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("flutter_fragment");
        if(fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }

        FlutterFragmentView flutterFragmentView = new FlutterFragmentView();
        flutterFragmentView.setArguments(bundle);
        // Uses fragmentManager, which the first flutterModuleNavigation call sets, so this must
        // run after that call.
        fragmentManager.beginTransaction()
                .replace(frameEmptyId, flutterFragmentView, "flutter_fragment")
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("debug", "onResume MainActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("debug", "onPause MainActivity");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("debug", "onRestart MainActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("debug", "onStart MainActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("debug", "onStop MainActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finished activity's engine goes with it; one destroyed for a recreation stays cached.
        if (isFinishing() && flutterEngine != null) {
            // Removed from the cache before it is destroyed, so a later lookup cannot return a
            // destroyed engine.
            FlutterEngineCache.getInstance().remove("PRLottery");
            flutterEngine.destroy();
        }
    }

    //Flutter messaging Method
    public void flutterModuleNavigation(Uri uri) {
        // The cached engine outlives a recreated activity and serves it again; only a start
        // without one builds a new engine.
        flutterEngine = FlutterEngineCache.getInstance().get("PRLottery");
        if (flutterEngine == null) flutterEngine = new FlutterEngine(this);

        //Deeplinking
        if (uri != null) {
            Log.d("debug", "If deeplink exists = " + uri.toString());
            // The initial route must be set before the Dart entry point runs, because the route is
            // read when the app starts.
            if (loadOnCreate) {
                flutterEngine.getNavigationChannel().setInitialRoute("/alert_view");
                flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
                FlutterEngineCache.getInstance().put("PRLottery", flutterEngine);

                FlutterFragment.withCachedEngine("PRLottery").build();

                fragmentManager = getSupportFragmentManager();
                // Binds the channel to this engine's messenger; the Dart side must use the same
                // CHANNEL name.
                methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
            }
            // Runs on every call with a URI, including later ones from onNewIntent, and opens the
            // "deeplink" screen with the full URI.
            _revealMenu.isPRLogin = false;
            _revealMenu.isFlutter = false;
            linearLayout.setVisibility(View.VISIBLE);
            flutterEmptyFrame.setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            bundle.putString("message", "deeplink");
            bundle.putString("deepLinkUri", uri.toString());
            loadFlutterFragmentView(bundle);

        } else {
                Log.d("debug", "Else of deeplink 1" + loadOnCreate);
                // Without a URI, the engine start and the awareness page happen only on the call
                // made from onCreate.
                if (loadOnCreate) {
                Log.d("debug", "Else of deeplink 2" + loadOnCreate);
                flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
                FlutterEngineCache.getInstance().put("PRLottery", flutterEngine);

                FlutterFragment.withCachedEngine("PRLottery").build();

                fragmentManager = getSupportFragmentManager();
                methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
                _revealMenu.isPRLogin = false;
                _revealMenu.isFlutter = false;
                linearLayout.setVisibility(View.VISIBLE);
                flutterEmptyFrame.setVisibility(View.VISIBLE);

                Bundle bundle = new Bundle();
                bundle.putString("message", "AwarenessPage");
                loadFlutterFragmentView(bundle);
            }
        }

        // Cleared so that later calls skip starting and caching the engine.
        loadOnCreate = false;

        // Registered on every call, and each registration replaces the previous handler on the
        // same channel.
        methodChannel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    // Note: this method is invoked on the main thread.
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        try {
                            if (call.method.equals("mainmenu")) {
                                Log.d("debug", "Method Call from Flutter 1");
                                _revealMenu.isFlutter = true;
                                // The status arrives as a string: parseBoolean gives true for
                                // "true" in any case and false for anything else, null included.
                                _revealMenu.isPRLogin = Boolean.parseBoolean((String) call.argument("loggedInStatus"));
                                fWebview.setVisibility(View.VISIBLE);
                                flutterEmptyFrame.setVisibility(View.GONE);

                                Fragment fragment = getSupportFragmentManager().findFragmentByTag("flutter_fragment");
                                if (fragment != null) {
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .remove(fragment)
                                            .commit();
                                }

                                // Returns to the web view's home page after the fragment is
                                // removed.
                                _loadUriInWebView(_appModel.getHomeUri());
                            } else if (call.method.equals("isLoggedIn")) {
                                _revealMenu.isFlutter = true;
                                // Changes only the flags; the visible view stays as it is.
                                isFlutterView = true;
                                _revealMenu.isPRLogin = Boolean.parseBoolean((String) call.argument("loggedInStatus"));
                            } else if (call.method.equals("camerapermission")) {
                                    Log.d("debug", "camerapermission from native");
                                    // Stored so a grant opens Promotions and a denial reopens the
                                    // awareness page.
                                    menuLabel = "PromotionsAwareness";
                                    fWebview.setVisibility(View.VISIBLE);
                                    flutterEmptyFrame.setVisibility(View.GONE);

                                Fragment fragment = getSupportFragmentManager().findFragmentByTag("flutter_fragment");
                                if(fragment != null) {
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .remove(fragment)
                                            .commit();
                                }

                                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                                } else {
                                    flutterEmptyFrame.setVisibility(View.VISIBLE);

                                    Bundle bundle = new Bundle();
                                    bundle.putString("message", "Promotions");
                                    loadFlutterFragmentView(bundle);
                                }
                            }else if (call.method.equals("isAwarenessPageNotEnabled")) {
                                Log.d("debug", "Method Call from Flutter 3");
                                _revealMenu.isFlutter = true;
                                _revealMenu.isPRLogin = Boolean.parseBoolean((String) call.argument("loggedInStatus"));
                                // Shows the web view without removing the fragment from the frame.
                                fWebview.setVisibility(View.VISIBLE);
                                flutterEmptyFrame.setVisibility(View.GONE);
                            } else if(call.method.equals("reloadCordovaView")){
                                fWebview.setVisibility(View.VISIBLE);
                                flutterEmptyFrame.setVisibility(View.GONE);

                                Fragment fragment = getSupportFragmentManager().findFragmentByTag("flutter_fragment");
                                if(fragment != null) {
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .remove(fragment)
                                            .commit();
                                }
                                // Reloads the page the web view currently shows.
                                _webView.reload();
                            } else {
                                // Fall back to a method of this activity with the same name
                                Method flutterCallback = MainActivity.class.getDeclaredMethod(call.method, Object.class, MethodChannel.Result.class);
                                // getDeclaredMethod finds only methods declared on MainActivity
                                // itself, taking (Object, Result). setAccessible lets private ones
                                // be called.
                                flutterCallback.setAccessible(true);
                                flutterCallback.invoke(MainActivity.this, call.arguments, result);
                            }

                        } catch (Throwable t) {
                            // Catches a failed lookup, a failed call, or an exception thrown
                            // inside the target method, and reports it to Dart with the
                            // exception's message.
                            Log.e("debug", "Exception during channel invoke", t);
                            result.error("Exception during channel invoke", t.getMessage(), null);
                        }
                    }
                }
        );
    }

    @Override
    public String getAppName(NativeShellAppModel appModel) {
        // Returns the same name whatever model is passed.
        return "PR Lottery";
    }

    @Override
    public boolean shouldEnableDebugView() {
        // Returns true on every call.
        return true;
    }
}
