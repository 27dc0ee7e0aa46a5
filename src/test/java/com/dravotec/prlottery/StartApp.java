/*
 * Drives one start of the app under Robolectric against a LotteryServer, prints a text summary of
 * the screen twice (after start and after the first page finishes), and saves a 1080×1920 PNG of
 * the window. The server starts first and is stopped in finally. Firebase's provider and the
 * device id are set before the activity is built. Between steps, idle() mixes main-looper draining
 * with real sleeps so work from other threads can post back.
 */
package com.dravotec.prlottery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.teldefen.mdimobilelib.MdiUtils;

import io.flutter.embedding.engine.FlutterEngineCache;

import java.io.File;
import java.io.FileOutputStream;

import lotteryserver.LotteryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, with Robolectric as the host and the local stand-in of the
 * lottery's servers running: MainActivity as the launcher activity (or with -Dstart.uri=... as a
 * deep link). Prints what a user would see and writes target/start.png. Run by README's start
 * command alone; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LotteryServer server = LotteryServer.startFromProperties();
        try {
            // Registers Firebase's init provider under the app's authority, as the system does
            // when the process starts, so Firebase is set up before MainActivity runs.
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dravotec.prlottery.firebaseinitprovider");
            // a device has an id of its own
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d00d");
            String uri = System.getProperty("start.uri", "");
            Intent intent = uri.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // 3000 ms gives 30 rounds of idle and sleep, which lets server replies reach the main
            // looper.
            idle(3000);
            print(activity, "after start");

            // the web view reports the first page as loaded
            String url = shadowOf(activity._webView).getLastLoadedUrl();
            // Robolectric's WebView records URLs without loading them, so the page callbacks are
            // invoked by hand.
            activity._webViewController.onPageStarted(activity._webView, url, null);
            activity._webViewController.onPageFinished(activity._webView, url);
            idle(500);
            print(activity, "after the first page finished");

            // The exact 1080×1920 layout matches the bitmap size, and the NATIVE graphics mode
            // makes draw produce real pixels.
            View root = layout(activity);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Creates the target directory so that writing the file cannot fail on a clean
            // checkout.
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Sleeping between idles gives threads off the looper real time to post results, and the last
     * idle runs whatever they posted during the final sleep. For 500 ms this means 5 rounds plus a
     * final idle.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View layout(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the size whatever the views' own layout params ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    private static void print(MainActivity activity, String when) {
        // Lays out again so the printed state reflects any changes since the last pass.
        layout(activity);
        System.out.println("== PR Lottery, " + when);
        System.out.println("action bar: " + (activity.getSupportActionBar().isShowing() ? "shown" : "hidden"));
        View splash = activity.findViewById(MdiUtils.getResourceIdByName(activity.getPackageName(), "id", "framlayout_splash"));
        System.out.println("splash: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("web view URL: " + shadowOf(activity._webView).getLastLoadedUrl());
        System.out.println("language: " + activity.getString(R.string.leave_app_title));
        // `sent` lists every call the activity made through the engine cached under "PRLottery".
        System.out.println("sent to Flutter: " + FlutterEngineCache.getInstance().get("PRLottery").getDartExecutor().sent);
        StringBuilder labels = new StringBuilder();
        collectLabels(activity._revealMenu.menuLayout, labels);
        System.out.println("menu: " + labels);
    }

    /**
     * Walks depth first. A view that is not VISIBLE cuts off its whole subtree, and empty
     * TextViews add nothing. Texts are joined with " | ", for example "Home | Results".
     */
    private static void collectLabels(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectLabels(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
