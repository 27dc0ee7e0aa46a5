/*
 * Sends method calls to MainActivity through dart() as if they came from Dart, and checks the
 * effects on the activity, the reveal menu's static flags and the routes sent to Flutter. fromDart
 * builds each call, records its outcome in the shared results list and idles the main looper so
 * posted work is done before any assertion. cameraPermissionAnswers crosses three ways of asking
 * for the camera with three answers, nine cases in all. Before each case it resets the permission,
 * toasts and dialogs, so every case starts with the camera denied and no earlier toast or dialog.
 */
package com.dravotec.prlottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.teldefen.mdimobilelib.views.revealmenu.MdiRevealMenu;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: calls from Dart on the channel, and the answers to the camera permission request. */
public class FlutterChannelTest extends AppTest {

    /**
     * The list is static and shared by every call. Only callsFromDart clears it, just before the
     * one call whose outcome it checks.
     */
    static final List<String> results = new ArrayList<>();

    static void fromDart(String method, String loggedInStatus) {
        MethodChannel.Result result = new MethodChannel.Result() {
            public void success(Object r) { results.add("success"); }
            public void error(String code, String message, Object details) { results.add("error " + code); }
            public void notImplemented() { results.add("notImplemented"); }
        };
        // A null status sends no arguments at all, not a map holding null.
        Object arguments = loggedInStatus == null ? null : Collections.singletonMap("loggedInStatus", loggedInStatus);
        // The call must report true, and its outcome is delivered separately to result.
        assertTrue(dart().handleCallFromDart(MainActivity.CHANNEL, new MethodCall(method, arguments), result));
        // Idling applies the UI changes the handler posted.
        idle();
    }

    @Test
    public void callsFromDart() {
        MainActivity activity = MenuAndWebTest.started();
        fromDart("isLoggedIn", "true");
        // "isLoggedIn" with "true" sets both static flags and the activity's isFlutterView.
        assertTrue(MdiRevealMenu.isPRLogin && MdiRevealMenu.isFlutter && activity.isFlutterView);

        // "mainmenu" shows the web view, hides the Flutter frame and loads the home URI.
        fromDart("mainmenu", "true");
        assertEquals(View.VISIBLE, activity.fWebview.getVisibility());
        assertEquals(View.GONE, activity.flutterEmptyFrame.getVisibility());
        assertEquals(activity._appModel.getHomeUri(), MenuAndWebTest.url(activity));
        // a logged-in user's menu is rebuilt when the state changes, and shows the logout button
        activity._appModel.setState("loggedIn");
        ListView list = MenuAndWebTest.menu(activity);
        // The adapter builds the "button" row directly, so its first child can be read without
        // scrolling the list.
        int button = MenuAndWebTest.labels(list).indexOf("button");
        ViewGroup row = (ViewGroup) list.getAdapter().getView(button, null, list);
        assertEquals(MdiRevealMenu.logout, ((Button) row.getChildAt(0)).getText());

        // "isAwarenessPageNotEnabled" with "false" clears isPRLogin.
        fromDart("isAwarenessPageNotEnabled", "false");
        assertFalse(MdiRevealMenu.isPRLogin);

        // Comparing counts before and after keeps earlier reloads out of the check.
        int reloads = shadowOf(activity._webView).getReloadInvocations();
        fromDart("reloadCordovaView", null);
        assertEquals(reloads + 1, shadowOf(activity._webView).getReloadInvocations());

        // With no camera permission, "camerapermission" records PromotionsAwareness as the menu
        // label and asks for the camera.
        fromDart("camerapermission", null);
        assertEquals("PromotionsAwareness", MainActivity.menuLabel);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // a name the app has no method for is answered with an error
        results.clear();
        // An unknown name is answered with the error code "Exception during channel invoke", not
        // notImplemented. The list is cleared first, so exactly one entry is expected.
        fromDart("noSuchCall", null);
        assertEquals(List.of("error Exception during channel invoke"), results);
    }

    @Test
    public void cameraPermissionAnswers() {
        MainActivity activity = MenuAndWebTest.started();
        Application app = RuntimeEnvironment.getApplication();
        String camera = Manifest.permission.CAMERA;
        // The arrays run in parallel: the first two entries are menu labels to tap, the third a
        // Dart call, and granted[i] is the route expected after a grant. For example, i = 1 taps
        // "MIS PARTICIPACIONES" and a grant sends "entries".
        String[] requests = {"Promociones", "MIS PARTICIPACIONES", "camerapermission"};
        String[] granted = {"Promotions", "entries", "Promotions"};
        for (int i = 0; i < requests.length; i++) {
            for (String answer : new String[] {"granted", "denied", "denied for good"}) {
                // Denying first makes every request really ask, and the sent count marks where
                // this case's routes start.
                shadowOf(app).denyPermissions(camera);
                int sent = dart().sent.size();
                if (i < 2) MenuAndWebTest.tap(activity, requests[i]);
                else fromDart(requests[i], null);
                // Nothing may be sent to Flutter before the answer arrives.
                assertEquals(sent, dart().sent.size());
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (answer.equals("granted")) shadowOf(app).grantPermissions(camera);
                // The rationale flag is true only for "denied", so "denied for good" is a denial
                // with no rationale, which leads to the settings dialog below.
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, answer.equals("denied"));
                // The toast and dialog are reset so that the latest ones belong to this case.
                ShadowToast.reset();
                ShadowDialog.reset();
                // The answer is given with the request's own code and permissions, as the system
                // would return them.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[] {answer.equals("granted") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                String route = MenuAndWebTest.routeSince(sent);
                String what = requests[i] + " " + answer;
                if (answer.equals("granted")) {
                    assertEquals(what, granted[i], route);
                    continue;
                }
                // the Awareness screen comes back after a denied camerapermission
                assertEquals(what, i == 2 ? "awarenesspage" : null, route);
                if (answer.equals("denied")) {
                    // A plain denial only shows a toast.
                    assertEquals(what, "Please accept the Camera Permission !!", ShadowToast.getTextOfLatestToast());
                } else {
                    // A permanent denial shows no toast. Instead, a dialog's positive button opens
                    // the app's details settings.
                    assertNull(what, ShadowToast.getTextOfLatestToast());
                    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    idle();
                    assertEquals(what, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
                }
            }
        }
    }
}
