package com.dravotec.prlottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.widget.ListView;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiWebViewController;
import com.teldefen.mdimobilelib.uritranslator.MdiUriTranslator;
import com.teldefen.mdimobilelib.uritranslator.MdiUriTranslatorResult;
import com.teldefen.mdinativeshelllib.locale.LocaleHelper;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: the reveal menu and web navigation, and the rules they rest on. */
public class MenuAndWebTest extends AppTest {

    /** Started, with the first page finished. */
    static MainActivity started() {
        MainActivity activity = launch();
        // Finishing the first page first puts the activity in the state the menu and channel tests
        // expect.
        finished(activity, url(activity));
        return activity;
    }

    /**
     * The shadow WebView loads nothing, so both page callbacks are called directly, and then the
     * work they post is run.
     */
    static void finished(MainActivity activity, String url) {
        activity._webViewController.onPageStarted(activity._webView, url, null);
        activity._webViewController.onPageFinished(activity._webView, url);
        idle();
    }

    static ListView menu(MainActivity activity) {
        // Opens the menu only when it is hidden. Idle lets its fragment build the list.
        if (!activity._revealMenu.isMenuShowing()) activity._revealMenu.showMenu();
        idle();
        return (ListView) activity._revealMenu.currentMenuFragment.getView().findViewById(android.R.id.list);
    }

    static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        // Each row is an XmlDom item, so label positions match list positions.
        for (int i = 0; i < list.getCount(); i++) labels.add(((XmlDom) list.getItemAtPosition(i)).text("label"));
        return labels;
    }

    /** Taps the item with this label and returns the route it sent to Flutter, or null. */
    static String tap(MainActivity activity, String label) {
        ListView list = menu(activity);
        // An unknown label gives -1.
        int position = labels(list).indexOf(label);
        int sent = dart().sent.size();
        // No row view is needed. The id passed is the position.
        list.performItemClick(null, position, position);
        return routeSince(sent);
    }

    /** The route of the first call sent to Flutter since then, or null. */
    static String routeSince(int sent) {
        idle();
        if (dart().sent.size() == sent) return null;
        // Only the first call after the mark is read. Later calls are ignored.
        DartExecutor.SentCall call = dart().sent.get(sent);
        assertEquals(MainActivity.CHANNEL, call.channel);
        // The call's arguments are a map whose "route" key names the Flutter screen.
        return (String) ((Map<?, ?>) call.arguments).get("route");
    }

    static String url(MainActivity activity) {
        return shadowOf(activity._webView).getLastLoadedUrl();
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = started();
        // the bar's menu icon opens the menu
        activity._revealMenu.menuIcon.performClick();
        // Moves the main looper 200 ms ahead, so the delayed work started by the icon runs before
        // the menu state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity._revealMenu.isMenuShowing());

        assertEquals("ePlayslip", tap(activity, "ePlayslip"));
        assertEquals(View.VISIBLE, activity.linearLayout.getVisibility());
        assertEquals("update", tap(activity, "Mi Cuenta"));
        assertEquals("feedback", tap(activity, "Comentarios"));
        // without the camera permission, Promotions and My Entries ask for it first
        assertNull(tap(activity, "Promociones"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(tap(activity, "MIS PARTICIPACIONES"));
        // menuLabel remembers which item is waiting for the permission answer.
        assertEquals("My Entries", MainActivity.menuLabel);

        // the "button" row: login and register
        ListView list = menu(activity);
        // The row's first child holds the two buttons: login at index 0 and register at index 1.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) list.getAdapter().getView(labels(list).indexOf("button"), null, list)).getChildAt(0);
        int sent = dart().sent.size();
        buttons.getChildAt(0).performClick();
        assertEquals("login", routeSince(sent));
        buttons.getChildAt(1).performClick();
        // sent + 1, because the login call is already at index sent.
        assertEquals("register", routeSince(sent + 1));

        // web items, one inside the sub-menu
        assertNull(tap(activity, "Ganadores"));
        assertEquals("http://127.0.0.1:8585/web/winners.html", url(activity));
        assertEquals(View.GONE, activity.flutterEmptyFrame.getVisibility());
        tap(activity, "Juegos");
        // The Juegos item opens a sub-menu rather than a page.
        assertTrue(activity._revealMenu.currentMenuFragment.isSubMenu);
        tap(activity, "Loto");
        assertEquals("http://127.0.0.1:8585/web/games/loto.html", url(activity));

        // offline: the error page of the current language, for a failed load and for a menu item
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, a failed load shows the bundled error page for the language in
        // use.
        activity._webViewController.onReceivedError(activity._webView, -2, "net::ERR_INTERNET_DISCONNECTED", url(activity));
        assertEquals("file:///android_asset/connection-error-en.html", url(activity));
        // After switching to Spanish, the next failure shows the -es page, even one caused by a
        // menu tap.
        LocaleHelper.setLocale(activity, "es");
        tap(activity, "Ganadores");
        assertEquals("file:///android_asset/connection-error-es.html", url(activity));
    }

    @Test
    public void webNavigation() {
        MainActivity activity = started();
        MdiWebViewController wvc = activity._webViewController;
        // With the permission granted, the mobileapp links route straight to Flutter.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int sent = dart().sent.size();
        // True means the app handled the link and the WebView does not load it.
        assertTrue(wvc.shouldOverrideUrlLoading(activity._webView, "http://127.0.0.1:8585/web/mobileapp/promotions"));
        assertEquals("Promotions", routeSince(sent));
        assertTrue(wvc.shouldOverrideUrlLoading(activity._webView, "http://127.0.0.1:8585/web/mobileapp/eplayslip"));
        assertEquals("ePlayslip", routeSince(sent + 1));

        // a normal page is remembered, and the reload link goes back to it
        assertFalse(wvc.shouldOverrideUrlLoading(activity._webView, "http://127.0.0.1:8585/web/results.html"));
        // The reload link loads the last normal page, which was remembered even though the method
        // returned false for it.
        assertTrue(wvc.shouldOverrideUrlLoading(activity._webView, "prlottery:reload"));
        assertEquals("http://127.0.0.1:8585/web/results.html", url(activity));

        // a config redirect asks before opening outside the app
        assertTrue(wvc.shouldOverrideUrlLoading(activity._webView, "http://127.0.0.1:8585/outside/draw.html"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.leave_app_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.button_cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://127.0.0.1:8585/outside/draw.html", outside.getDataString());
        // with no app installed that opens it, confirming does nothing
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(wvc.shouldOverrideUrlLoading(activity._webView, "http://127.0.0.1:8585/outside/draw.html"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // config cookies, once per domain
        CookieManager cookies = CookieManager.getInstance();
        // The config's cookies were set when the first page loaded.
        assertTrue(cookies.getCookie("http://127.0.0.1:8585/").contains("app_platform=android"));
        cookies.removeAllCookie();
        wvc.loadUrl("http://127.0.0.1:8585/web/results.html");
        // After removal, loading the same domain again does not set them again, because they are
        // set once per domain.
        assertNull(cookies.getCookie("http://127.0.0.1:8585/"));

        // the user agent ends with the app's part, also after the config is applied again
        String agent = activity._webView.getSettings().getUserAgentString();
        assertTrue(agent.endsWith(" com.dravotec.prlottery v1.0 Mdi Native Shell PRLotteryApp"));
        // Applying the config again must not add the app's part to the user agent a second time.
        wvc.configure(activity._appModel.getData());
        assertEquals(agent, activity._webView.getSettings().getUserAgentString());

        // an eitcommand: link reaches onCommandReceived
        assertTrue(wvc.shouldOverrideUrlLoading(activity._webView, "eitcommand://showToast:Hello"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        // basic auth from the config, only for the page's own host
        wvc.loadUrl("http://127.0.0.1:8585/secure/index.html");
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            public void proceed(String user, String password) { answers.add(user + ":" + password); }
            public void cancel() { answers.add("cancel"); }
        };
        // The page's own host is answered with the config's credentials. Any other host is
        // cancelled.
        wvc.onReceivedHttpAuthRequest(activity._webView, handler, "127.0.0.1", "PR Lottery Secure");
        wvc.onReceivedHttpAuthRequest(activity._webView, handler, "elsewhere.example", "PR Lottery Secure");
        // elsewhere there is nothing to answer with: the request is cancelled, not left waiting
        assertEquals(List.of("prtester:prsecret", "cancel"), answers);
    }

    @Test
    public void rules() throws Exception {
        // URI translation: the first matching item wins; an empty out keeps the URI; a target opens outside
        MdiUriTranslator translator = new MdiUriTranslator(new XmlDom("<redirects>"
                + "<item><in>http://a\\.test/x.*</in><out target=\"_system\">http://b.test/y</out></item>"
                + "<item><in>http://a\\.test/.*</in><out></out></item>"
                + "</redirects>"), RuntimeEnvironment.getApplication());
        // The first item wins here, even though the second item also matches.
        MdiUriTranslatorResult r = translator.translateUri("http://a.test/x1");
        assertTrue(r.shouldOpenExternally);
        assertEquals("http://b.test/y", r.translatedUri);
        // Only the second item matches. Its empty out keeps the URI as it was.
        r = translator.translateUri("http://a.test/z");
        assertFalse(r.shouldOpenExternally);
        assertEquals("http://a.test/z", r.translatedUri);

        // the menu is filtered by the model's state
        MainActivity activity = started();
        List<String> labels = labels(menu(activity));
        assertTrue(labels.contains("Ganadores") && !labels.contains("Historial"));
        activity._appModel.setState("loggedIn");
        // Closing the menu makes the next menu() call reopen it with the list rebuilt for the new
        // state.
        activity._revealMenu.showContent();
        labels = labels(menu(activity));
        assertTrue(labels.contains("Historial") && !labels.contains("Ganadores"));

        // error pages and the remembered URL
        assertTrue(activity.isErrorPage("file:///android_asset/connection-error-es.html"));
        // The scheme is matched regardless of case, while an http page named reload.html is not an
        // error page.
        assertTrue(activity.isErrorPage("PRLOTTERY:reload"));
        assertFalse(activity.isErrorPage("http://127.0.0.1:8585/web/reload.html"));
        activity.setLastLoadedUrl("http://127.0.0.1:8585/web/a.html");
        // A relative URL is not remembered, so the last absolute one stays.
        activity.setLastLoadedUrl("relative.html");
        assertEquals("http://127.0.0.1:8585/web/a.html", activity.lastLoadedUrl);
        // "goHome" stores the model's home URI.
        activity.setLastLoadedUrl("goHome");
        assertEquals(activity._appModel.getHomeUri(), activity.lastLoadedUrl);
    }
}
