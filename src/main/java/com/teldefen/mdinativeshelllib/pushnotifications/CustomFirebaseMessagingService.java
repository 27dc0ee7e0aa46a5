/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived sets the
 * app flags from the package name, parses the data map into JSON, sends a tracking event, and then
 * chooses between two builders: one that fills a custom RemoteViews layout for the two flagged
 * packages, and one that uses a big-text style for the rest. Both builders share instance state.
 * addingNotificationChannel recreates builder, so it must run before builder is configured.
 * randomNumber is both the notification id and the PendingIntent request code. getPendingIntent
 * reads packageName and urlData to build the tap intent that carries the raw payload.
 */
package com.teldefen.mdinativeshelllib.pushnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teldefen.mdimobilelib.MdiUtils;
import com.teldefen.mdinativeshelllib.R;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * This static field is reassigned from the shared instance on every message and may be null.
     */
    public static NativeShellAppModel appModel;
    public Boolean isNCLottery;
    public Boolean isARLottery;
    public Boolean isMELottery;
    public static final int NOTIFICATION_ID = 1;
    /**
     * Holds values from 1000 to 9998 (nextInt(8999) gives 0 to 8998, plus 1000). Distinct ids keep
     * successive notifications from replacing one another, though values can repeat.
     */
    int randomNumber;
    String packageName;
    String className = "";
    /**
     * The extra key under which the tapped intent carries urlData.
     */
    String pushNotificationWebUrl = "pushNotificationWebUrl";
    String urlData;
    private static int value;
    NotificationCompat.Builder builder;

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        detectLotteryApp();
        if (remoteMessage.getData().size() > 0) {
        }
        JSONObject jsonData = null;
        try {
            // If parsing fails, jsonData stays null and both builders return without posting.
            jsonData = new JSONObject(remoteMessage.getData().toString());
            Log.d("NCEL JSON 1 OBJECT=", jsonData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //To track when push notification is received in firebase
        appModel = NativeShellAppModel.getSharedInstance();
        if (appModel != null) {
            // The tracking event fires before the payload is checked, so it is also sent for
            // messages that end up posting nothing.
            appModel.sendFATrackingEvent("Push", "Push_Notification_Received", "Received");
            Log.d("debug","sendFATrackingEvent Push_Notification_Received");
        }

        // Unboxing these Boolean fields relies on detectLotteryApp having assigned them above.
        if (isNCLottery || isARLottery) {
            _NCELAndARPushNotification(jsonData);
        } else {
            _sendNotification(jsonData);
        }
    }
    private void _NCELAndARPushNotification(JSONObject jsonData) {

        String titleData = null;
        String bodyData = null;
        String bodyTextData = null;
        JSONObject alert = null;

        Log.d("debug","FCM Messagin Service _NCELsendNotification");

        // The id is drawn before the null check below, so it changes even when no notification is
        // posted.
        randomNumber = new Random().nextInt(8999) + 1000;
        // Resetting urlData stops a URL from an earlier message from reaching this message's
        // intent.
        urlData = null;

        if (jsonData == null) {
            return;
        }
        String appName = getApplicationContext().getString(MdiUtils.getResourceIdByName(this.getPackageName(), "string", "app_name"));

        try {
            // The type of "alert" chooses the layout: a plain string becomes body-only text, and
            // an object supplies a separate title and body.
            Object alertClass = jsonData.getJSONObject("msg").getJSONObject("aps").get("alert").getClass();
            if (alertClass.equals(String.class)) {
                bodyTextData = (String) jsonData.getJSONObject("msg").getJSONObject("aps").get("alert");
                Log.d("debug","If of Notification Title="+bodyTextData);
            } else {
                alert = jsonData.getJSONObject("msg").getJSONObject("aps").getJSONObject("alert");
                // With org.json, a JSON null value is JSONObject.NULL, whose equals(null) is true,
                // so that branch skips only explicit nulls. A missing key makes get throw and
                // jumps to the catch.
                if(alert.get("title").equals(null)){
                }else {
                    titleData = (String) alert.get("title");
                    Log.d("debug","Else of Notification Title="+titleData);
                }
                if(alert.get("body").equals(null)){
                }else {
                    bodyData = (String) alert.get("body");
                    Log.d("debug","Else of Notification body="+bodyData);
                }
                if (isARLottery) {
                    // Only the AR variant reads the "sgi" object. When its "type" is "url", its
                    // "data" string becomes urlData and travels in the tap intent.
                    if (jsonData.getJSONObject("msg").getJSONObject("sgi").get("type").equals(null)) {
                    } else {

                        if (((String) jsonData.getJSONObject("msg").getJSONObject("sgi").get("type")).equals("url")) {
                            urlData = (String) jsonData.getJSONObject("msg").getJSONObject("sgi").get("data");
                            Log.d("debug","Notification WebUrl="+urlData);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A missing key stops parsing at that point, but the notification below is still
            // posted with whatever fields were already filled.
            e.printStackTrace();
        }

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.customnotification_new);

            // This call creates builder, so it has to come before the builder chain.
            addingNotificationChannel(notificationManager);

            builder.setSmallIcon(R.drawable.ic_stat_gcm)
                    .setAutoCancel(true)
                    .setContentIntent(getPendingIntent(jsonData))
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setContent(contentView);

            contentView.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
            // bodyTextData is set only for a string alert. In that case the title view is hidden;
            // otherwise the title and body from the object alert are shown.
            if (bodyTextData != null) {
                contentView.setViewVisibility(R.id.title, View.GONE);
                contentView.setTextViewText(R.id.body, bodyTextData);
            } else {
                contentView.setViewVisibility(R.id.title, View.VISIBLE);
                contentView.setTextViewText(R.id.title, titleData);
                contentView.setTextViewText(R.id.body, bodyData);
            }
           // randomNumber is used as the id here, matching the request code given to
           // getPendingIntent above.
           notificationManager.notify(randomNumber, builder.build());
            MdiUtils.log("CustomFirebaseMessagingService._sendNotification completed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void _sendNotification(JSONObject jsonData) {

        MdiUtils.log("CustomFirebaseMessagingService._sendNotification");

        if (jsonData == null) {
            return;
        }
        String bodyTextData = null;

        // A missing key or a non-string alert leaves bodyTextData null, and the method returns
        // below.
        try {
            // Here the alert must be a plain string; an object alert posts nothing.
            bodyTextData = (String) jsonData.getJSONObject("msg").getJSONObject("aps").get("alert");
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
        }

        if (bodyTextData == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        addingNotificationChannel(notificationManager);
        try {
            // getPackageInfo is the call in this block that declares NameNotFoundException, which
            // the catch handles.
            MdiUtils.log("Creating notification. app_name) is " + getPackageManager().getPackageInfo(getPackageName(), 0).packageName);
            String appName = getApplicationContext().getString(MdiUtils.getResourceIdByName(this.getPackageName(), "string", "app_name"));
            int iconId = MdiUtils.getResourceIdByName(this.getPackageName(), "drawable", "ic_stat_gcm");

            // The body is given as both the collapsed text and the expanded big text, with the app
            // name as the title.
            builder.setSmallIcon(iconId)

                    .setContentTitle(appName)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyTextData)).setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setContentText(bodyTextData);

            //setting up the intent opened when the notification is tapped; as for AR and NC,
            // randomNumber is both its request code and the notification id
            randomNumber = new Random().nextInt(8999) + 1000;
            // The intent is built after randomNumber is drawn, so its request code equals the
            // notification id.
            builder.setContentIntent(getPendingIntent(jsonData));

            notificationManager.notify(randomNumber, builder.build());
            MdiUtils.log("CustomFirebaseMessagingService._sendNotification completed");


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private PendingIntent getPendingIntent(JSONObject jsonData) {
        Intent payloadIntent = null;
        // Resolves the package's launcher activity class. packageName must already be set by
        // detectLotteryApp.
        className = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        MdiUtils.log("Creating payload intent. appClass is " + className);
        try {
            Class appClass;
            // The AR variant opens packageName + ".MainActivity" instead of the launcher class
            // found above.
            if (isARLottery) {
                appClass = Class.forName(packageName + ".MainActivity");
                payloadIntent = new Intent(this, appClass);
            } else {
                appClass = Class.forName(className);
                payloadIntent = new Intent(getApplicationContext(), appClass);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        payloadIntent.putExtra("payload", jsonData.toString());
        // urlData is set only by an AR "url" message and cleared for each AR or NC message.
        payloadIntent.putExtra(pushNotificationWebUrl, urlData);

        // With CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought to the front,
        // activities above it are cleared, and it gets the intent through onNewIntent instead of
        // being recreated.
        payloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        payloadIntent.setAction(Intent.ACTION_MAIN);
        payloadIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Extras are not part of PendingIntent matching. Without a distinct request code, an
        // existing PendingIntent with an older payload could be returned.
        return PendingIntent.getActivity(getApplicationContext(), randomNumber, payloadIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void addingNotificationChannel(NotificationManager notificationManager) {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not change the importance it already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, and the builder below is created with the same
            // id so its notifications use this channel.
            String id = this.packageName;
            CharSequence name = getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(mChannel);

            builder = new NotificationCompat.Builder(getApplicationContext(), packageName);
        } else {
            // Below API 26, the builder is created without a channel id.
            builder = new NotificationCompat.Builder(this);
        }
    }

    /**
     * Each flag is set by a case-insensitive comparison of the whole package name, so at most one
     * flag is true for a given package.
     */
    public void detectLotteryApp() {
        packageName = getApplicationContext().getPackageName();
        if (packageName.equalsIgnoreCase("com.teldefen.ncel")) {
            isNCLottery = true;
        } else {
            isNCLottery = false;
        }
        if (packageName.equalsIgnoreCase("com.teldefen.menativeapp")) {
            isMELottery = true;
        } else {
            isMELottery = false;
        }
        if (packageName.equalsIgnoreCase("com.teldefen.arlottery")) {
            isARLottery = true;
        } else {
            isARLottery = false;
        }
    }
}
