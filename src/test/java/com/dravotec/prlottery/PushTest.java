/*
 * Checks the app's push handling under Robolectric in three parts: registering a token with the
 * lottery server and saving it in preferences, turning Firebase messages into notifications whose
 * tap intent reopens MainActivity with the message payload, and showing an in-app alert for
 * URL-type pushes sent as ordered broadcasts while the activity is resumed. Tests that need the
 * backend call startServer before launch(). The registration result arrives after the call
 * returns, so those tests wait with waitFor instead of asserting at once. The helpers build
 * messages, read the posted notifications from the shadow NotificationManager, and describe the
 * visible dialog as "title: message".
 */
package com.dravotec.prlottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.messaging.RemoteMessage;
import com.teldefen.mdinativeshelllib.pushnotifications.CustomFirebaseMessagingService;

import java.io.File;
import java.util.List;

import lotteryserver.LotteryServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 10: the push token's registration with the backend, the notification and the in-app alert. */
public class PushTest extends AppTest {

    /**
     * Firebase's receive action. The RemoteMessage intents and the broadcast intents both carry
     * it, and the counting receiver in the foreground test filters on it.
     */
    private static final String ACTION = "com.google.android.c2dm.intent.RECEIVE";

    @Test
    public void pushTokenIsRegisteredWithTheBackend() throws Exception {
        startServer(new File(LotteryServer.DEFAULT_SITE));
        MainActivity activity = launch();
        // Calls the model's registration step directly with a fixed token. The server records each
        // token in pushTokens under the device id string checked below.
        activity._appModel._sendRegistrationIdToBackend("fcm-token-1");
        waitFor(() -> server.pushTokens.containsKey("5a1e0c0ffee0d00d"));
        assertEquals("fcm-token-1", server.pushTokens.get("5a1e0c0ffee0d00d"));
        // The preference is written after the server has answered, so it gets its own wait instead
        // of being read right after the server's map.
        waitFor(() -> activity._appModel.getPreferences().contains("registration_id"));
        assertEquals("fcm-token-1", activity._appModel.getPreferences().getString("registration_id", null));
    }

    @Test
    public void refusedRegistrationReportsFailureAndStoresNothing() throws Exception {
        startServer(new File(LotteryServer.DEFAULT_SITE));
        MainActivity activity = launch();
        // no token: the backend answers with an error status
        activity._appModel._sendRegistrationIdToBackend("");
        // The only sign of failure on the app's side is this message under the "debug" log tag, so
        // the test waits on Robolectric's captured log.
        waitFor(() -> ShadowLog.getLogsForTag("debug").stream().anyMatch(log -> log.msg.equals("Push_Token_Registration_Failed")));
        // requestLog entries have the form "METHOD path -> status", which confirms that the
        // request reached the server and got a 400.
        assertTrue(server.requestLog.contains("POST /push/register -> 400"));
        assertFalse(activity._appModel.getPreferences().contains("registration_id"));
    }

    /** Hands the message to the service as Firebase does: the service is created and handles the message intent. */
    private static void receive(String msg) {
        // Builds the message the way the Firebase SDK delivers it, through RemoteMessage.toIntent
        // with the receive action. The "msg" data key holds the JSON text, and nanoTime gives each
        // message its own id.
        Intent intent = new RemoteMessage.Builder("prlottery@fcm.googleapis.com").setMessageId("m" + System.nanoTime())
                .addData("msg", msg).build().toIntent().setAction(ACTION);
        // create() runs the service's onCreate before the intent is handled, the same order the
        // system uses.
        Robolectric.buildService(CustomFirebaseMessagingService.class, intent).create().get().handleIntent(intent);
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void receivedMessagePostsANotificationThatOpensTheApp() {
        launch();
        // The alert string nested under "aps" is what should become the notification text.
        receive("{\"aps\":{\"alert\":\"Draw tonight, 8 pm\"}}");

        Notification notification = notifications().get(0);
        assertEquals("PR Lottery", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Draw tonight, 8 pm", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // From Android 12 on, a PendingIntent must declare its mutability, and this one must be
        // immutable.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // The payload extra is the whole data map as JSON, with the msg text embedded as an object
        // rather than as a quoted string.
        assertEquals("{\"msg\":{\"aps\":{\"alert\":\"Draw tonight, 8 pm\"}}}", opens.getStringExtra("payload"));
        assertTrue(ShadowLog.getLogsForTag("debug").stream().anyMatch(log -> log.msg.equals("sendFATrackingEvent Push_Notification_Received")));
    }

    @Test
    public void eachNotificationOpensItsOwnMessage() {
        launch();
        receive("{\"aps\":{\"alert\":\"First\"}}");
        receive("{\"aps\":{\"alert\":\"Second\"}}");

        List<Notification> posted = notifications();
        // Two messages give two notifications, so the second one did not replace the first.
        assertEquals(2, posted.size());
        for (Notification notification : posted) {
            String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            // The expected payload is rebuilt from each notification's own text, so payloads
            // swapped between notifications would fail. For example, text "Second" must pair with
            // {"msg":{"aps":{"alert":"Second"}}}.
            assertEquals("{\"msg\":{\"aps\":{\"alert\":\"" + text + "\"}}}", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("payload"));
        }
    }

    @Test
    public void messagesWithoutAStringAlertPostNothing() {
        // No launch() here. The cases are a badge with no alert, an alert given as an object, and
        // no "aps" key at all.
        receive("{\"aps\":{\"badge\":1}}");
        receive("{\"aps\":{\"alert\":{\"title\":\"Draw\",\"body\":\"Tonight\"}}}");
        receive("{\"sgi\":{\"type\":\"url\"}}");
        assertTrue(notifications().isEmpty());
    }

    private static Intent push(String payload) {
        // Unlike receive(), this sends the raw payload as an extra of an ordered broadcast, so it
        // can be non-JSON or null.
        return new Intent(ACTION).putExtra("from", "prlottery").putExtra("payload", payload);
    }

    private static String alertShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was created or the latest one is no longer showing.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : null;
    }

    @Test
    public void urlPushShowsAnAlertWhileTheAppIsInTheForeground() {
        // Keeps the controller so the test can pause the activity later.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        Context context = RuntimeEnvironment.getApplication();
        int[] passedOn = {0};
        // Counts the broadcasts that go on past the app's handling: 0 while an alert is shown in
        // the foreground, and 1 once the activity is paused.
        context.registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { passedOn[0]++; }
        }, new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);

        context.sendOrderedBroadcast(push("{\"aps\":{\"alert\":\"Hi\"},\"sgi\":{\"type\":\"url\"}}"), null);
        idle();
        assertEquals("Notification Alert: Hi", alertShown());
        assertEquals(0, passedOn[0]);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        context.sendOrderedBroadcast(push("{\"aps\":{\"alert\":\"Second\"},\"sgi\":{\"type\":\"url\"}}"), null);
        idle();
        assertEquals("Notification Alert: Second", alertShown());
        // A second URL push replaces the alert, and the earlier dialog is dismissed, so only one
        // shows at a time.
        assertFalse(first.isShowing());

        app.pause();
        // Clears the tracked latest dialog so alertShown cannot report the dismissed one.
        ShadowAlertDialog.reset();
        context.sendOrderedBroadcast(push("{\"aps\":{\"alert\":\"Later\"},\"sgi\":{\"type\":\"url\"}}"), null);
        idle();
        assertNull(alertShown());
        assertEquals(1, passedOn[0]);
    }

    @Test
    public void onlyUrlPushesWithAStringAlertShowAnAlert() {
        launch();
        Context context = RuntimeEnvironment.getApplication();
        // The cases are a type other than url, no "sgi" key, "aps" without an alert, an alert
        // given as an object, text that is not JSON, and a null payload.
        String[] payloads = {"{\"aps\":{\"alert\":\"Hi\"},\"sgi\":{\"type\":\"game\"}}", "{\"aps\":{\"alert\":\"Hi\"}}",
                "{\"aps\":{},\"sgi\":{\"type\":\"url\"}}", "{\"aps\":{\"alert\":{\"body\":\"Hi\"}},\"sgi\":{\"type\":\"url\"}}", "not json", null};
        for (String payload : payloads) {
            context.sendOrderedBroadcast(push(payload), null);
            idle();
            // The payload is passed as the assertion message so that a failing case names itself.
            assertNull(payload, alertShown());
        }
        // An upper-case "URL" still shows the alert, so the type is matched without regard to
        // case.
        context.sendOrderedBroadcast(push("{\"aps\":{\"alert\":\"Hi\"},\"sgi\":{\"type\":\"URL\"}}"), null);
        idle();
        assertEquals("Notification Alert: Hi", alertShown());
    }
}
