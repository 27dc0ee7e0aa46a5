/*
 * Exercises MainActivity's dynamic config update against a LotteryServer run in the test: first
 * start, failed attempts, throttling, the gateway's signed requests and basic auth chosen by URI.
 * Most tests serve a site folder, launch the activity and poll the "Dynamic Config Status"
 * environment entry through status() until it names success or failure. They then check the files
 * under mdiDynamicConfig, the home URI, the menu and the server's request and registration logs.
 * site() writes a changed copy of the site into a temporary folder, so a test can alter the served
 * config.xml. The gateway test calls SgiMobileGatewayService directly, reconfiguring one instance
 * between calls and counting delegate answers.
 */
package com.dravotec.prlottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.ISgiMobileGatewayServiceDelegate;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdimobilelib.SgiMobileGatewayService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import lotteryserver.LotteryServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Job 9: the dynamic config update against the local stand-in servers, and the rules it rests on. */
public class DynamicConfigTest extends AppTest {

    /**
     * The rule gives each test new folders and removes them afterwards, so edited site copies do
     * not carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A copy of the served site whose config.xml has each `from` replaced by the `to` after it. */
    private File site(String... fromTo) throws Exception {
        File copy = copySite(temp.newFolder());
        Path config = copy.toPath().resolve("config.xml");
        String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        // Arguments are taken as pairs in order, and each replace changes every occurrence. For
        // example, site("a", "b", "c", "d") turns all "a" into "b", then all "c" into "d". With no
        // arguments the loop does not run and the copy is served unchanged.
        for (int i = 0; i < fromTo.length; i += 2) text = text.replace(fromTo[i], fromTo[i + 1]);
        Files.write(config, text.getBytes(StandardCharsets.UTF_8));
        return copy;
    }

    private static String status(MainActivity activity) {
        return activity._appModel.getEnvironmentInfo().get("Dynamic Config Status");
    }

    /**
     * Searches the view tree depth first and returns true at the first TextView whose text equals
     * the given string exactly. contentEquals compares styled CharSequence text by its characters.
     * Views that are neither TextView nor ViewGroup return false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void firstStartUpdatesFromTheServerAndASecondUpdateFindsNoChange() throws Exception {
        startServer(new File(LotteryServer.DEFAULT_SITE));
        MainActivity activity = launch();
        waitFor(() -> status(activity).contains("succeeded"));

        // Only one registration is expected, so the first value's first element is taken as the
        // device ID the app registered with.
        assertEquals("5a1e0c0ffee0d00d", server.registrations.values().iterator().next()[0]);
        File folder = new File(activity.getFilesDir(), "mdiDynamicConfig");
        assertTrue(new File(folder, "config.xml").isFile());
        // The menu image named by the config must exist as a file inside the downloaded config
        // folder.
        assertTrue(new File(MdiUtils.getImageFullPath("menu_home.png", folder, activity)).isFile());
        assertEquals("http://127.0.0.1:8585/web/updated-home.html", activity._appModel.getHomeUri());
        assertTrue(shows(activity._revealMenu.menuLayout, "Resultados Actualizados"));
        // After the update the menu no longer takes its images from the app's resources.
        assertFalse(activity._revealMenu._loadImagesFromRes);
        // same hosts: no reload of the page shown
        assertEquals("http://127.0.0.1:8585/web/first.html", shadowOf(activity._webView).getLastLoadedUrl());
        // "SGI Gateway" shows that the config URI came from the gateway lookup and not from the
        // bundled config.
        assertEquals("SGI Gateway", activity._appModel.getEnvironmentInfo().get("Config URI was retrieved from"));
        // the requests' user agent: the default one and the app's part once
        assertEquals(WebSettings.getDefaultUserAgent(activity) + " com.dravotec.prlottery v1.0 Mdi Native Shell PRLotteryApp", activity._appModel.getUserAgentString());

        // A second check against the same served config must end with the exact no-modifications
        // status.
        activity.checkForAppUpdate();
        waitFor(() -> status(activity).contains("no modifications"));
        assertEquals("Idle (last check revealed no modifications, skipping update.)", status(activity));
    }

    @Test
    public void failedAttemptsKeepTheCurrentConfig() throws Exception {
        // server stopped: registration and the fallback download fail, the bundled config stays
        MainActivity activity = launch();
        waitFor(() -> status(activity).contains("failed"));
        // The status names the fallback URL that was tried, and the bundled home page stays in
        // use.
        assertEquals("Config xml download failed: http://127.0.0.1:8585/config/config.xml, Error: null", status(activity));
        assertEquals("Local (from current config xml)", activity._appModel.getEnvironmentInfo().get("Config URI was retrieved from"));
        assertEquals("http://127.0.0.1:8585/web/home.html", activity._appModel.getHomeUri());

        // an image the config names is missing: the update is cancelled
        File site = site();
        // Removing one image the config names makes the image download fail. The whole update is
        // then dropped: no config folder is created and the home URI stays the same.
        new File(site, "images/android/menu_games.png").delete();
        startServer(site);
        activity.checkForAppUpdate();
        waitFor(() -> status(activity).contains("Image download failed"));
        assertTrue(status(activity).startsWith("Idle (last update failed - Image download failed: http://127.0.0.1:8585/config/images/android/menu_games.png"));
        assertFalse(new File(activity.getFilesDir(), "mdiDynamicConfig").exists());
        assertEquals("http://127.0.0.1:8585/web/home.html", activity._appModel.getHomeUri());

        // the gateway is gone after registering: the config URI lookup fails and the app falls back to its own
        server.stop();
        // The default site is served again, and the update must still succeed while the source
        // falls back to the local config.
        startServer(new File(LotteryServer.DEFAULT_SITE));
        activity.checkForAppUpdate();
        waitFor(() -> status(activity).contains("succeeded"));
        assertEquals("Local (from current config xml)", activity._appModel.getEnvironmentInfo().get("Config URI was retrieved from"));
    }

    @Test
    public void throttlingAndReloadFollowTheDownloadedConfig() throws Exception {
        // the served config moves the home page to another host and asks for 5 minutes between updates
        String home = "http://localhost:8585/web/updated-home.html";
        // Two edits are made. The home URL moves to the host localhost, and the interval 0 becomes
        // 5. Matching "<minimumUpdateInterval>0<" with the following < changes only a value of
        // exactly 0.
        startServer(site("http://127.0.0.1:8585/web/updated-home.html", home, "<minimumUpdateInterval>0<", "<minimumUpdateInterval>5<"));
        MainActivity activity = launch();
        waitFor(() -> status(activity).contains("succeeded"));
        // The new home is on another host than the page shown, so it is loaded, unlike the
        // same-host case above.
        assertEquals(home, shadowOf(activity._webView).getLastLoadedUrl());
        // The request count is taken after the first update, so the check below sees only requests
        // caused by the next call.
        int requests = server.requestLog.size();

        activity.checkForAppUpdate();
        // The pause gives a background request time to reach the server, and idle runs posted
        // main-thread work. The unchanged count shows that the 5-minute interval blocked the
        // update.
        Thread.sleep(300);
        idle();
        assertEquals(requests, server.requestLog.size());
    }

    @Test
    public void gatewaySignsItsRequestsAndHonoursTheRoutingSwitch() throws Exception {
        startServer(new File(LotteryServer.DEFAULT_SITE));
        final List<String> answers = new ArrayList<>();
        // Every answer becomes one string, the URI on success or "code description" on failure, so
        // answers.size() counts finished calls.
        ISgiMobileGatewayServiceDelegate delegate = new ISgiMobileGatewayServiceDelegate() {
            public void getNativeShellConfigUriSucceeded(String configUri) { answers.add(configUri); }
            public void getNativeShellConfigUriFailed(int errorCode, String errorDescription) { answers.add(errorCode + " " + errorDescription); }
            public String getUserAgentString(SgiMobileGatewayService mgs) { return "test"; }
            public String getDeviceUdid() { return "device-1"; }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> settings = new HashMap<>();
        settings.put("baseUri", server.baseUrl() + "/gateway");
        settings.put("appId", LotteryServer.DEFAULT_APP_ID);
        settings.put("lotteryId", "PR");
        settings.put("saveBucketName", "test");

        // With a wrong shared key the server answers 403 and stores no registration.
        settings.put("sharedKey", "another-key");
        SgiMobileGatewayService gateway = new SgiMobileGatewayService(activity, delegate);
        gateway.configure(settings);
        gateway.getNativeShellConfigUri();
        waitFor(() -> answers.size() == 1);
        assertTrue(answers.get(0), answers.get(0).startsWith("403 "));
        assertTrue(server.registrations.isEmpty());

        // With the right key and routing off, the device is registered but no /gateway/uri request
        // is sent, and the failure comes back with code 0.
        settings.put("sharedKey", LotteryServer.DEFAULT_SHARED_KEY);
        settings.put("useConfigUriRouting", "false");
        gateway.configure(settings);
        gateway.getNativeShellConfigUri();
        waitFor(() -> answers.size() == 2);
        assertEquals("0 useConfgiUriRouting is set to false.", answers.get(1));
        assertEquals(1, server.registrations.size());
        assertFalse(server.requestLog.toString().contains("/gateway/uri"));

        // Removing the setting turns routing on again. The answer is the server's config URL, and
        // registrations still holds a single entry.
        settings.remove("useConfigUriRouting");
        gateway.configure(settings);
        gateway.getNativeShellConfigUri();
        waitFor(() -> answers.size() == 3);
        assertEquals(server.configUrl(), answers.get(2));
        assertEquals(1, server.registrations.size());

        // an error reply that is no JSON still reports the failure
        settings.put("baseUri", server.baseUrl() + "/config");
        gateway.configure(settings);
        gateway.getNativeShellConfigUri();
        waitFor(() -> answers.size() == 4);
        assertEquals("404 not found: uri", answers.get(3));
    }

    @Test
    public void basicAuthCredentialsAreChosenByTheConfigUri() throws Exception {
        // The server is assigned directly rather than through startServer, so that the basic auth
        // user and password can be given.
        server = LotteryServer.start(LotteryServer.DEFAULT_PORT, LotteryServer.DEFAULT_SHARED_KEY, LotteryServer.DEFAULT_APP_ID, new File(LotteryServer.DEFAULT_SITE), "prtester", "prsecret");
        MainActivity activity = launch();
        // the bundled config has no credentials for /config/
        waitFor(() -> status(activity).contains("failed"));
        // The request log holds strings of the form "METHOD path -> status", so contains needs an
        // exact entry.
        assertTrue(server.requestLog.contains("GET /config/config.xml -> 401"));
        // Clearing the log limits the final check to the updates made below.
        ShadowLog.clear();

        // A matching domain with the wrong password still ends in 401, seen as the newest log
        // entry.
        activity._appModel.updateResources(server.configUrl(), Arrays.asList(domain("/config/", "wrong")));
        waitFor(() -> status(activity).contains("failed"));
        assertEquals("GET /config/config.xml -> 401", server.requestLog.get(server.requestLog.size() - 1));

        // Only the /config/ domain covers the config URL's path /config/config.xml, so its
        // password is used even though it comes second in the list.
        activity._appModel.updateResources(server.configUrl(), Arrays.asList(domain("/other/", "wrong"), domain("/config/", "prsecret")));
        waitFor(() -> status(activity).contains("succeeded"));
        assertEquals("http://127.0.0.1:8585/web/updated-home.html", activity._appModel.getHomeUri());
        // the downloaded config's credentials stay out of the device log
        assertFalse(ShadowLog.getLogs().stream().anyMatch(entry -> entry.msg.contains("<password>")));
    }

    /**
     * Builds a basicAuth domain for user prtester under the given path. Values are joined in
     * unescaped, so the path and password must not hold XML special characters.
     */
    private static XmlDom domain(String path, String password) throws Exception {
        return new XmlDom("<domain type=\"basicAuth\"><loginBaseUri>http://127.0.0.1:8585" + path + "</loginBaseUri>"
                + "<userName>prtester</userName><password>" + password + "</password></domain>");
    }
}
