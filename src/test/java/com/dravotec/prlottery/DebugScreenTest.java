/*
 * Drives the debug info screen, the dynamic config screen it opens and the enter-URL dialog with
 * Robolectric, starting each from a launched MainActivity. openDebugScreen turns action bar taps
 * into a DebugInfoActivity built from the intent the main activity started. Each test then clicks
 * buttons and checks the intents started, the views, or the URL last loaded into the main web
 * view. The config test runs its own LotteryServer and stops it in finally, so a failed assertion
 * still releases it.
 */
package com.dravotec.prlottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldefen.mdinativeshelllib.DebugInfoActivity;
import com.teldefen.mdinativeshelllib.DynamicConfigActivity;
import com.teldefen.mdinativeshelllib.locale.LocaleHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import lotteryserver.LotteryServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 11: the debug screen, the dynamic config screen and "enter URL". */
public class DebugScreenTest extends AppTest {

    /** Taps the action bar quickly, as a tester does, until the debug screen is started. */
    private static DebugInfoActivity openDebugScreen(MainActivity activity) {
        // Clicks go to the bar's custom view, because that view is what reacts to the repeated
        // taps.
        View bar = activity.getSupportActionBar().getCustomView();
        Intent started = null;
        // The loop ends at the first tap that starts an activity. For example, if the fifth click
        // opens the screen, the loop exits with five clicks made. The cap of 10 bounds the loop.
        for (int taps = 0; started == null && taps < 10; taps++) {
            bar.performClick();
            // getNextStartedActivity removes the intent it returns, so each check sees only what
            // the latest tap started.
            started = shadowOf(activity).getNextStartedActivity();
        }
        // setup() takes the activity through create, start and resume, so its views exist before
        // the caller clicks them.
        return Robolectric.buildActivity(DebugInfoActivity.class, started).setup().get();
    }

    @Test
    public void debugScreenShowsTheInfoMailsItWithTheLogAndCloses() {
        DebugInfoActivity debug = openDebugScreen(launch());
        String info = ((TextView) debug.findViewById(R.id.txtDebugInfo)).getText().toString();
        // Each key only has to appear somewhere in the text, in any order. Passing the key as the
        // message names the missing one on failure.
        for (String key : Arrays.asList("App Name: com.dravotec.prlottery", "Current Home Page: http://127.0.0.1:8585/web/home.html",
                "Dynamic Config Status", "Config URL: http://127.0.0.1:8585/config/config.xml", "Config URI was retrieved from",
                "Push Token", "UDID: 5a1e0c0ffee0d00d", "SGI Gateway Device ID"))
            assertTrue(key, info.contains(key));

        debug.findViewById(R.id.btnEmail).performClick();
        // The mail intent's text must begin with exactly the info shown on screen, and the log
        // follows it.
        Intent mail = shadowOf(debug).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(info));
        // the log as logcat prints it: Robolectric's log of this run
        assertTrue(text.contains("D/MdiUtils: _sendLogsByEmail"));

        debug.findViewById(R.id.btnClose).performClick();
        // isFinishing shows that the close button ends the activity.
        assertTrue(debug.isFinishing());
    }

    @Test
    public void configScreenSwitchesLanguageAndUpdatesWithEscapedCredentials() throws Exception {
        // The server requires the user "tester" and a password holding & and <, characters that
        // must be escaped inside XML.
        LotteryServer server = LotteryServer.start(0, LotteryServer.DEFAULT_SHARED_KEY, LotteryServer.DEFAULT_APP_ID,
                new File("stubs/lotteryserver/site"), "tester", "p&ss<1");
        try {
            MainActivity activity = launch();
            // the start's own update has ended (only one update runs at a time)
            waitFor(() -> !"Idle".equals(activity._appModel.getEnvironmentInfo().get("Dynamic Config Status"))
                    && !activity._appModel.isConfigUpdating());
            // The debug screen is opened only after the start's update has ended, so the update
            // clicked below is the next one run.
            DebugInfoActivity debug = openDebugScreen(activity);
            debug.findViewById(R.id.btnConfig).performClick();
            DynamicConfigActivity config = Robolectric.buildActivity(DynamicConfigActivity.class,
                    shadowOf(debug).getNextStartedActivity()).setup().get();
            // Idling lets the config screen finish its posted work, such as filling the spinner,
            // before it is read.
            idle();
            Spinner spinner = config.findViewById(R.id.dyconfSpinner);
            EditText url = config.findViewById(R.id.dynconfUrl);
            assertEquals(View.VISIBLE, spinner.getVisibility());
            assertEquals("Spanish (local)", spinner.getItemAtPosition(1));
            // Position 1 both puts that environment's URL into the field and switches the app's
            // language, which the Cancel string shows.
            spinner.setSelection(1);
            idle();
            assertEquals("http://127.0.0.1:8585/config/es/config.xml", url.getText().toString());
            assertEquals("Cancelar", RuntimeEnvironment.getApplication().getString(R.string.button_cancel));
            // Going back to position 0 restores the first URL and the "en" locale.
            spinner.setSelection(0);
            idle();
            assertEquals("http://127.0.0.1:8585/config/config.xml", url.getText().toString());
            assertEquals("en", LocaleHelper.getLanguage(config));
            assertEquals("Cancel", RuntimeEnvironment.getApplication().getString(R.string.button_cancel));

            // the credentials go into the basicAuth domain's XML; the download sends them
            url.setText(server.configUrl());
            ((EditText) config.findViewById(R.id.dynconfUsername)).setText("tester");
            ((EditText) config.findViewById(R.id.dynconfPassword)).setText("p&ss<1");
            // The screen finishes at once while the download runs later, so the test waits on the
            // server's request log instead of the activity.
            config.findViewById(R.id.btn_dynconfUpdate).performClick();
            assertTrue(config.isFinishing());
            waitFor(() -> !server.requestLog.isEmpty());
            // A 200 on the first request shows that the escaped credentials reached the server
            // unchanged.
            assertEquals("GET /config/config.xml -> 200", server.requestLog.get(0));

            // one environment only: no spinner
            HashMap<String, Object> one = new HashMap<>();
            // The three entries, one title, one URL and index 0, form the configEnviros extra. A
            // single environment leaves the spinner GONE.
            one.put("titles", new String[] {"DEFAULT"});
            one.put("urls", new String[] {"http://127.0.0.1:8585/config/config.xml"});
            one.put("curConfigUrlIndex", 0);
            DynamicConfigActivity single = Robolectric.buildActivity(DynamicConfigActivity.class,
                    new Intent(activity, DynamicConfigActivity.class).putExtra("configEnviros", one)).setup().get();
            assertEquals(View.GONE, single.findViewById(R.id.dyconfSpinner).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void enterUrlLoadsTheTypedUrlAndCancelLoadsNothing() {
        MainActivity activity = launch();
        // The URL is read after the click and before any button, so it is the page already loaded.
        openDebugScreen(activity).findViewById(R.id.btnUrl).performClick();
        String before = shadowOf(activity._webView).getLastLoadedUrl();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("http://127.0.0.1:8585/web/typed.html");
        // Cancel followed by idle must leave the last loaded URL untouched.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(before, shadowOf(activity._webView).getLastLoadedUrl());

        // A new debug screen on the same activity gives a new dialog, and getLatestDialog now
        // returns that one.
        openDebugScreen(activity).findViewById(R.id.btnUrl).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("http://127.0.0.1:8585/web/typed.html");
        // The positive button loads the typed text into the main activity's web view.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://127.0.0.1:8585/web/typed.html", shadowOf(activity._webView).getLastLoadedUrl());
    }
}
