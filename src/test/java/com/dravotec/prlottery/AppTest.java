package com.dravotec.prlottery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.provider.FirebaseInitProvider;
import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the host's part of a start, and waiting for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetProcess() throws Exception {
        // a new process: no app model, no cached engine
        Field instance = NativeShellAppModel.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FlutterEngineCache.getInstance().clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d00d");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dravotec.prlottery.firebaseinitprovider");
    }

    protected static MainActivity launch(Intent intent) {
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
        for (int i = 0; i < 10000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(2);
        }
        idle();
    }

    protected static DartExecutor dart() {
        return FlutterEngineCache.getInstance().get("PRLottery").getDartExecutor();
    }
}
