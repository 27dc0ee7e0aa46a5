/*
 * Drives SgiNativeShellCordovaPlugin through Cordova's prompt bridge as cordova.js does: open()
 * launches the app and reads the bridge secret, exec() sends one plugin call, and poll() fetches
 * results that came later. The fields hold state that open() sets, so each test calls it first.
 * Scans go through BarcodeCaptureActivity, with CameraHardware supplying the camera. The scan's
 * result is handed back to the main activity, which passes it to the page through poll(). Other
 * tests cover the device id, the signed gateway info, promotions, and how the config's scanner
 * block becomes intent extras.
 */
package com.dravotec.prlottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.androidquery.util.XmlDom;
import com.manateeworks.BarcodeScanner;
import com.teldefen.mdinativeshelllib.BarcodeCaptureActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TreeSet;

import lotteryserver.LotteryServer;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;

/** Job 8: the web page's bridge (as cordova.js drives it) reaching SgiNativeShellCordovaPlugin. */
@Config(shadows = CameraHardware.class)
public class CordovaPluginTest extends AppTest {
    /**
     * The origin the bridge messages claim to come from.
     */
    static final String PAGE = "http://127.0.0.1:8585/web/first.html";
    MainActivity activity;
    CordovaBridge bridge;
    /**
     * secret is the number gap_init returned and must be in every later message; calls numbers the
     * callbacks, so the n-th exec of a test gets "cb" + n.
     */
    int secret, calls;

    /** Starts the app, the camera allowed, and opens the bridge from its page the way cordova.js does (polling mode). */
    void open() throws Exception {
        activity = launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The bridge is a private field of the engine, read by reflection.
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(activity._cordovaWebView.getEngine());
        // gap_init opens the bridge in mode 0 and returns the secret as a decimal string.
        secret = Integer.parseInt(bridge.promptOnJsPrompt(PAGE, "", "gap_init:0"));
    }

    /** cordova.exec(..., "SgiNativeShellCordovaPlugin", action, args): what the page gets back at once. */
    String exec(String action, String args) {
        // The message names the secret, service, action and callback id; args ride as the prompt's
        // default text. An empty reply means the result will come later through poll().
        return bridge.promptOnJsPrompt(PAGE, args, "gap:[" + secret + ",\"SgiNativeShellCordovaPlugin\",\"" + action + "\",\"cb" + ++calls + "\"]");
    }

    /** The page polling for results that came later. */
    String poll() {
        return bridge.promptOnJsPrompt(PAGE, "0", "gap_poll:" + secret);
    }

    /** The scan activity as Android starts it from the intent, with its camera surface created. */
    static BarcodeCaptureActivity startScan(Intent intent) {
        BarcodeCaptureActivity scan = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        // The capture activity's camera view is the first child of its content; the preview only
        // starts once its surface exists.
        CameraHardware.createSurface((SurfaceView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0));
        return scan;
    }

    void returnFrom(Intent started, Activity scan) {
        // Hands the scan's result code and intent back to the main activity as its result for the
        // started intent.
        shadowOf(activity).receiveResult(started, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    @Test
    public void scanBarcodeSendsTheCodeOfACameraFrameToThePage() throws Exception {
        open();
        CameraHardware.install();
        // With autofocus present no warning dialog is shown, so the scan starts at once.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);

        assertEquals("", exec("scanBarcode", "[]"));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), started.getComponent().getClassName());
        Bundle extras = started.getExtras();
        // The extras are the config's barCodeScanner settings, all passed as strings.
        assertEquals("horizontal 2 5 20 90 60", String.join(" ", extras.getString("direction"), extras.getString("effortLevel"),
                extras.getString("scanAreaX"), extras.getString("scanAreaY"), extras.getString("scanAreaWidth"), extras.getString("scanAreaHeight")));
        assertEquals(Arrays.asList("QR_CODE", "PDF_417"), extras.getStringArrayList("formats"));
        // a second scanBarcode while the scan is open starts nothing
        assertEquals("", exec("scanBarcode", "[]"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // another action while the scan is open leaves the scan's result to the scan's caller
        assertEquals("25 S01 cb3 s5a1e0c0ffee0d00d", exec("getDeviceUdid", "[]"));

        BarcodeCaptureActivity scan = startScan(started);
        CameraHardware.showQrCode("PROMO-1234");
        assertFalse(scan.isFinishing()); // not licensed: nothing decoded
        BarcodeScanner.markLicensedForTest(BarcodeScanner.MWB_CODE_MASK_QR);
        CameraHardware.showQrCode("PROMO-1234");
        assertTrue(scan.isFinishing());
        returnFrom(started, scan);
        // The code goes to cb1, the scanBarcode that started the scan, not the ignored second one.
        assertTrue(poll().endsWith(" cb1 {\"result\":\"PROMO-1234\",\"format\":\"QR_CODE\"}"));
    }

    @Test
    public void withoutAutofocusTheWarningComesFirstAndALeftScanGivesEmptyStrings() throws Exception {
        open();
        CameraHardware.install();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, false);

        exec("scanBarcode", "[]");
        // Declining the warning starts no scan.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        exec("scanBarcode", "[]");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;

        BarcodeCaptureActivity scan = startScan(started);
        // Leaving the scan cancels it, and the page gets empty strings for both fields.
        scan.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        returnFrom(started, scan);
        assertTrue(poll().endsWith(" {\"result\":\"\",\"format\":\"\"}"));
    }

    /** The scan activity started without the camera permission: it asks for it and has no camera surface yet. */
    static BarcodeCaptureActivity startScanAsking(Intent intent) {
        BarcodeCaptureActivity scan = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        // The scan asks for the camera itself and adds no camera view until it is granted.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, ((ViewGroup) scan.findViewById(android.R.id.content)).getChildCount());
        return scan;
    }

    static void answer(Activity scan, int result) {
        // Answers with the request code the scan used, so the scan recognizes the result.
        scan.onRequestPermissionsResult(shadowOf(scan).getLastRequestedPermission().requestCode, new String[] {Manifest.permission.CAMERA}, new int[] {result});
    }

    @Test
    public void withoutCameraPermissionTheScanAsksADenialEndsItEmptyAndAGrantStartsThePreview() throws Exception {
        open();
        CameraHardware.install();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        exec("scanBarcode", "[]");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        BarcodeCaptureActivity scan = startScanAsking(started);
        // A denial ends the scan as cancelled, and the page gets empty result and format.
        answer(scan, PackageManager.PERMISSION_DENIED);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertTrue(scan.isFinishing());
        returnFrom(started, scan);
        assertTrue(poll().endsWith(" {\"result\":\"\",\"format\":\"\"}"));

        exec("scanBarcode", "[]");
        scan = startScanAsking(shadowOf(activity).getNextStartedActivityForResult().intent);
        // Both the shadow's permission and the callback are set, since the scan may check the
        // permission again after the callback.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(scan, PackageManager.PERMISSION_GRANTED);
        // The camera view exists only after the grant; creating its surface starts the preview.
        CameraHardware.createSurface((SurfaceView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(shadowOf(CameraHardware.opened).isPreviewing());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void getDeviceUdidGivesTheDeviceId() throws Exception {
        open();
        // The first exec, so the callback is cb1.
        assertEquals("25 S01 cb1 s5a1e0c0ffee0d00d", exec("getDeviceUdid", "[]"));
    }

    @Test
    public void getMobileGatewayInfoGivesTheRegistrationAndItsSignature() throws Exception {
        startServer(new File(LotteryServer.DEFAULT_SITE));
        open();
        // Registration with the server and the model update happen later than the launch, so both
        // are awaited before asking.
        waitFor(() -> !server.registrations.isEmpty() && activity._appModel.getSgiGatewayInfo().get("deviceRegId") != null);
        String reply = exec("getMobileGatewayInfo", "[]");
        // The JSON starts after the encoded prefix, at the first brace.
        JSONObject info = new JSONObject(reply.substring(reply.indexOf('{')));
        String regId = server.registrations.keySet().iterator().next();
        assertEquals(regId, info.getString("deviceRegId"));
        // The expected signature is computed with today's date, as the app signs it.
        assertEquals(LotteryServer.sign(LotteryServer.DEFAULT_SHARED_KEY, regId, LotteryServer.DEFAULT_APP_ID, new Date()), info.getString("sig"));
    }

    @Test
    public void changePromotionSetsThePromotionAndFailsWithoutOne() throws Exception {
        open();
        // One argument sets the activity's promotion, and the reply is empty.
        assertEquals("", exec("changePromotion", "[\"X\"]"));
        assertEquals("X", activity.promoString);
        // An empty argument array fails: F08 marks a JSON error status, on the second callback.
        assertEquals("19 F08 cb2 sJSON error", exec("changePromotion", "[]"));
    }

    @Test
    public void scanSettingsAreTakenOnlyWhereTheConfigHasThem() throws Exception {
        open();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        // Edits the loaded config in place, so the next scanBarcode reads the changed tree.
        XmlDom scanner = activity._appModel.getData().child("barCodeScanner");
        for (String name : new String[] {"direction", "effortLevel"}) remove(scanner.child(name).getElement());
        Element area = scanner.child("scanArea").getElement();
        area.removeAttribute("y");
        area.removeAttribute("height");
        for (XmlDom format : scanner.child("formats").children("format")) remove(format.getElement());

        exec("scanBarcode", "[]");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only settings still in the config become extras; the formats list is still sent, though
        // empty, because its block remains.
        assertEquals("[formats, scanAreaWidth, scanAreaX]", new TreeSet<>(started.getExtras().keySet()).toString());
        assertEquals(Collections.emptyList(), started.getStringArrayListExtra("formats"));
        // Ends the open scan with a blank result; otherwise the next scanBarcode would start
        // nothing.
        returnFrom(started, Robolectric.buildActivity(Activity.class).get());

        // without the block, no settings at all
        remove(scanner.getElement());
        exec("scanBarcode", "[]");
        // With the whole block gone the intent carries no extras.
        assertNull(shadowOf(activity).getNextStartedActivityForResult().intent.getExtras());
    }

    static void remove(Element element) {
        element.getParentNode().removeChild(element);
    }
}
