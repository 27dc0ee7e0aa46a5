package com.dravotec.prlottery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.provider.FirebaseInitProvider;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import lotteryserver.LotteryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the host's part of a start, the stand-in servers, and waiting for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The stand-in servers the test started last, stopped after it. */
    protected LotteryServer server;

    @Before
    public void resetProcess() throws Exception {
        // a new process: no app model, no cached engine
        Field instance = NativeShellAppModel.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FlutterEngineCache.getInstance().clear();
        // A fixed ANDROID_ID, so values derived from it are the same in every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d00d");
        // Sets up Firebase's init provider, so Firebase is initialised before the activity starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dravotec.prlottery.firebaseinitprovider");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    protected LotteryServer startServer(File site) throws IOException {
        return server = LotteryServer.start(LotteryServer.DEFAULT_PORT, LotteryServer.DEFAULT_SHARED_KEY, LotteryServer.DEFAULT_APP_ID, site);
    }

    /** A copy of the served site in the folder, for a test to change. */
    protected static File copySite(File folder) throws IOException {
        Path served = Paths.get(LotteryServer.DEFAULT_SITE);
        try (Stream<Path> files = Files.walk(served)) {
            // walk() visits a folder before its contents, so each folder exists before its files
            // are copied into it.
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, folder.toPath().resolve(served.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        return folder;
    }

    protected static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume before idle() runs the
        // queued work.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, as Android's would: background HTTP answers
     * arrive on it, and loopj keeps its handlers only weakly until they are delivered.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 10000 rounds of at least 2 ms, about 20 s. It then returns even if the condition
        // is false, so callers must assert it.
        for (int i = 0; i < 10000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(2);
        }
        idle();
    }

    protected static DartExecutor dart() {
        // get() returns null until the app has cached its engine under "PRLottery".
        return FlutterEngineCache.getInstance().get("PRLottery").getDartExecutor();
    }
}
