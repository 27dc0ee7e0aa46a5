package com.dravotec.prlottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.androidquery.util.XmlDom;
import com.sun.net.httpserver.HttpServer;
import com.teldefen.mdimobilelib.MdiWebViewController;
import com.teldefen.mdimobilelib.thirdparty.SecurePreferences;

import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Job 5: form login data is captured on the login page and used to log in again; the login status from cookies. */
public class AutoAuthTest extends AppTest {

    /**
     * The login server binds this exact port, so the URL and loginServer must change together.
     */
    static final String LOGIN = "http://127.0.0.1:8585/web/login";

    /** The site's login: the form page, and a POST that sets the auth cookie and redirects. */
    static HttpServer loginServer(List<String> requests) throws Exception {
        // A server from an earlier test may still hold the port, so binding is retried every 200
        // ms for about a minute (301 tries) before the BindException is rethrown.
        HttpServer server = null;
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8585), 0);
            } catch (BindException busy) {
                if (tries > 300) throw busy;
                Thread.sleep(200);
            }
        }
        server.createContext("/web/", ex -> {
            // Each request is recorded as "METHOD path body cookie". A GET has an empty body,
            // which gives two spaces, and a request without cookies records "null". The exact list
            // asserted in savedLoginIsUsedToLogInAgain depends on this format.
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " " + ex.getRequestHeaders().getFirst("Cookie"));
            if (ex.getRequestMethod().equals("POST")) {
                // The POST sets the auth cookie that the login status is read from, then redirects
                // with 303. A length of -1 sends no body.
                ex.getResponseHeaders().add("Set-Cookie", "prl_auth=t0k; Path=/");
                ex.getResponseHeaders().add("Location", "http://127.0.0.1:8585/web/account.html");
                ex.sendResponseHeaders(303, -1);
            } else {
                // The form page sets a session cookie, so the test can check that the later POST
                // carries it.
                ex.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
                byte[] page = "<form method=post><input name=username><input name=password type=password></form>".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
            }
            ex.close();
        });
        server.start();
        return server;
    }

    /** Hands the form data to the page's form watcher, as its script does on a submit. */
    static void postForm(MainActivity activity, String formData) throws Exception {
        // The watcher is only reachable as the object registered under "MdiAutoAuth". Its method
        // is called reflectively, as the page's script would call it.
        Object watcher = shadowOf(activity._webView).getJavascriptInterface("MdiAutoAuth");
        Method post = watcher.getClass().getDeclaredMethod("processFormData", String.class);
        post.setAccessible(true);
        post.invoke(watcher, formData);
        // Lets the work that the watcher posted run before the caller checks what was saved.
        idle();
    }

    @Test
    public void savedLoginIsUsedToLogInAgain() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = loginServer(requests);
        try {
            MainActivity activity = MenuAndWebTest.started();
            MdiWebViewController wvc = activity._webViewController;
            // the login page: nothing saved yet, so it loads, and the form watcher is injected
            assertFalse(wvc.shouldOverrideUrlLoading(activity._webView, LOGIN));
            wvc.loadUrl(LOGIN);
            MenuAndWebTest.finished(activity, LOGIN);
            assertTrue(MenuAndWebTest.url(activity).startsWith("javascript:") && MenuAndWebTest.url(activity).contains("processFormData"));
            // a web view keeps the page's URL after a javascript: load (Robolectric's shadow does not)
            activity._webView.loadDataWithBaseURL(LOGIN, "", "text/html", "utf-8", LOGIN);

            // the page's script posts the form: without the password nothing is saved
            int saved = new SecurePreferences(activity).getAll().size();
            // This is the shape the form script posts: a leading '&', then URL-encoded fields.
            // Without a password field, nothing may be stored.
            postForm(activity, "&username=ana");
            assertEquals(saved, new SecurePreferences(activity).getAll().size());
            // The value stays percent-encoded. The later POST resends it as s%26cret, not decoded.
            postForm(activity, "&username=ana&password=s%26cret");
            assertEquals(saved + 1, new SecurePreferences(activity).getAll().size());

            // later, the login page is asked for again: the app logs in by itself
            assertTrue(wvc.shouldOverrideUrlLoading(activity._webView, LOGIN));
            // The login runs asynchronously, so the test waits until the 303 redirect has been
            // followed.
            waitFor(() -> MenuAndWebTest.url(activity).endsWith("/web/account.html"));
            // Exactly three requests are expected, in this order. The first GET carries no cookie.
            // The POST carries the session cookie from that page, with the fields in the order
            // password, username.
            assertEquals(List.of("GET /web/login  null", "POST /web/login password=s%26cret&username=ana session=s1",
                    "GET /web/account.html  session=s1"), requests);
            assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1:8585/").contains("prl_auth=t0k"));
            MenuAndWebTest.finished(activity, MenuAndWebTest.url(activity));
            assertEquals("loggedIn", activity._appModel.getState());
            assertTrue(activity.isUserLoggedIn());
        } finally {
            // Frees the port for the next test's loginServer.
            server.stop(0);
        }
    }

    @Test
    public void aPrefetchWithoutItsMarkerEndsTheAttemptAndALaterOneRuns() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = loginServer(requests);
        try {
            MainActivity activity = MenuAndWebTest.started();
            MdiWebViewController wvc = activity._webViewController;
            // the login also needs a token that the login page carries between markers
            String config = new String(activity.getResources().openRawResource(R.raw.config).readAllBytes(), StandardCharsets.UTF_8);
            // Only works while the raw config contains exactly "<param>password</param>".
            // Otherwise the replace changes nothing and no token is prefetched.
            wvc.configure(new XmlDom(config.replace("<param>password</param>",
                    "<param>password</param><param name=\"token\" prefetch=\"true\" startMarker=\"token=\" endMarker=\";\"/>")));
            // Makes the web view report the login URL, so the posted form data is taken as the
            // login page's.
            activity._webView.loadDataWithBaseURL(LOGIN, "", "text/html", "utf-8", LOGIN);
            postForm(activity, "&username=ana&password=secret");
            assertTrue(wvc.shouldOverrideUrlLoading(activity._webView, LOGIN));
            // The one request is the prefetch GET of the login page. That page holds no "token="
            // marker.
            waitFor(() -> requests.size() == 1);
            // the page has no token: that attempt ends with no login posted, and new login data starts another
            postForm(activity, "&username=ana&password=secret");
            // New login data only starts another attempt after the first one has ended, so this
            // keeps asking until the override is accepted.
            waitFor(() -> wvc.shouldOverrideUrlLoading(activity._webView, LOGIN));
            waitFor(() -> requests.size() == 2);
            // Waits for any late request, then checks that there were only the two prefetches and
            // never a login POST.
            Thread.sleep(300);
            idle();
            assertEquals(2, requests.size());
            assertFalse(requests.toString().contains("POST"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loginStatusFromCookies() {
        MainActivity activity = launch();
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookie();
        String home = activity._appModel.getHomeUri();
        activity._appModel.updateLoginStatus();
        assertEquals("loggedOut", activity._appModel.getState());
        // Neither a name that merely begins with prl_auth nor a value containing it counts as the
        // auth cookie.
        cookies.setCookie(home, "prl_authx=1");
        cookies.setCookie(home, "other=prl_auth");
        activity._appModel.updateLoginStatus();
        assertEquals("loggedOut", activity._appModel.getState());
        cookies.setCookie(home, "prl_auth=abc");
        activity._appModel.updateLoginStatus();
        assertEquals("loggedIn", activity._appModel.getState());
        // only the logged-in and logged-out states are derived from cookies
        activity._appModel.setState("pending");
        cookies.removeAllCookie();
        cookies.setCookie(home, "other=1");
        activity._appModel.updateLoginStatus();
        assertEquals("pending", activity._appModel.getState());
    }
}
