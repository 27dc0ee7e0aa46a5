/*
 * Checks the app's start and deep links under Robolectric: the first page loaded in the web view,
 * the route call sent to the Flutter engine, the strings saved in the "sg_lottery" preferences,
 * and the lifetime of the engine cached as "PRLottery". dart() and last() read the calls the
 * DartExecutor recorded, oldest first. The Spanish test copies the site, swaps in the Spanish
 * config, and launches twice with a process reset in between, so the second launch starts from
 * what the first one saved.
 */
package com.dravotec.prlottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 2: the start and the deep link. */
public class StartTest extends AppTest {

    /**
     * The copied site goes here and is deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startLoadsFirstPageAndAsksFlutterForTheAwarenessScreen() {
        MainActivity activity = launch();

        assertEquals("http://127.0.0.1:8585/web/first.html", shadowOf(activity._webView).getLastLoadedUrl());
        // The first recorded call is the request for the Awareness screen on the app's channel.
        DartExecutor.SentCall sent = dart().sent.get(0);
        assertEquals("com.flutter.sg/prlottery", sent.channel);
        assertEquals(Collections.singletonMap("route", "awarenesspage"), sent.arguments);
        assertEquals(View.VISIBLE, activity.flutterEmptyFrame.getVisibility());
        // Without a Spanish config, the saved strings are the English ones.
        assertEquals("You are about to leave the app",
                activity.getSharedPreferences("sg_lottery", Context.MODE_PRIVATE).getString("leave_app_title", null));
        // the splash stays until the first page has finished
        View splash = activity.findViewById(R.id.framlayout_splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        activity._webViewController.onPageStarted(activity._webView, "http://127.0.0.1:8585/web/first.html", null);
        activity._webViewController.onPageFinished(activity._webView, "http://127.0.0.1:8585/web/first.html");
        // Only onPageFinished hides the splash; onPageStarted leaves it shown.
        assertEquals(View.GONE, splash.getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void spanishEnvironmentGivesSpanishStrings() throws Exception {
        // the config host serves a config whose selected environment is the Spanish one
        Path site = copySite(temp.newFolder()).toPath();
        // Replaces the served config.xml with the Spanish one.
        Files.copy(site.resolve("es/config.xml"), site.resolve("config.xml"), StandardCopyOption.REPLACE_EXISTING);
        startServer(site.toFile());
        MainActivity first = launch();
        // The home URI changes once the fetched config has been applied, so this waits for the
        // first launch to finish that work before the restart.
        waitFor(() -> first._appModel.getHomeUri().endsWith("updated-home.html"));
        first.finish();
        resetProcess();
        MainActivity activity = launch();
        Map<String, ?> saved = activity.getSharedPreferences("sg_lottery", Context.MODE_PRIVATE).getAll();
        assertEquals("Está a punto de salir de la aplicación", saved.get("leave_app_title"));
        assertEquals("Cancelar", saved.get("button_cancel"));
    }

    @Test
    public void deepLinkSendsItsUriToFlutter() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("prlottery://promotions/42")));

        DartExecutor.SentCall sent = dart().sent.get(0);
        assertEquals("deeplink", sent.method);
        assertEquals(Collections.singletonMap("route", "prlottery://promotions/42"), sent.arguments);
        // A deep-link start sends the link's route in place of the Awareness request.
        assertFalse(dart().sent.stream().anyMatch(call -> call.method.equals("awarenesspage")));
        assertEquals(View.VISIBLE, activity.linearLayout.getVisibility());
    }

    @Test
    public void theShownEngineServesANewIntentAndARecreatedActivityAndGoesWithTheFinishedOne() {
        // ACTION_MAIN without a launcher category, and with the controller kept so the test can
        // send a new intent, recreate and destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        FlutterEngine engine = FlutterEngineCache.getInstance().get("PRLottery");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("prlottery://promotions/42")));
        idle();
        // A new intent reuses the running engine rather than building another one.
        assertSame(engine, controller.get().flutterEngine);
        assertEquals("deeplink {route=prlottery://promotions/42}", last(engine));
        // a configuration change: the recreated activity asks the same engine for the Awareness screen
        controller.recreate();
        idle();
        assertSame(engine, FlutterEngineCache.getInstance().get("PRLottery"));
        assertEquals("awarenesspage {route=awarenesspage}", last(engine));
        assertFalse(engine.destroyed);
        // the finished activity's engine is destroyed, and the next start builds its own
        controller.get().finish();
        // finish() comes first so the destroy is a final one rather than a configuration change.
        // That is the case in which the engine is expected to be destroyed and removed from the
        // cache.
        controller.pause().stop().destroy();
        assertTrue(engine.destroyed);
        assertNull(FlutterEngineCache.getInstance().get("PRLottery"));
        launch();
        assertEquals("awarenesspage", dart().sent.get(0).method);
    }

    static String last(FlutterEngine engine) {
        DartExecutor.SentCall sent = engine.getDartExecutor().sent.get(engine.getDartExecutor().sent.size() - 1);
        return sent.method + " " + sent.arguments;
    }
}
