// Stand-in for the Flutter embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;
import java.util.LinkedHashMap;
import java.util.Map;

/** An engine in which no Dart runs; see DartExecutor for the messages. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final TextureRegistry textureRegistry = new TextureRegistry() {};
    private final Plugins plugins = new Plugins();

    /** Registers the app's plug-ins through io.flutter.plugins.GeneratedPluginRegistrant when it exists. */
    public FlutterEngine(Context context) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, this);
        } catch (ClassNotFoundException e) {
            // no plug-ins
        } catch (Exception e) {
            Log.w("FlutterEngine", "GeneratedPluginRegistrant.registerWith failed", e);
        }
    }

    public DartExecutor getDartExecutor() { return dartExecutor; }

    public NavigationChannel getNavigationChannel() { return navigationChannel; }

    public Plugins getPlugins() { return plugins; }

    public PlatformViewRegistry getPlatformViewRegistry() { return platformViewRegistry; }

    /** Whether destroy() was called. */
    public boolean destroyed;

    /**
     * Only sets the flag. Flutter's destroy also removes every plug-in, calling
     * onDetachedFromEngine.
     */
    public void destroy() { destroyed = true; }

    /** No Dart runs, so no route is shown. */
    public static class NavigationChannel {
        public void setInitialRoute(String initialRoute) {}
    }

    /** The plug-in registry, also the engine's activity control surface. */
    public class Plugins {
        private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
        private ActivityPluginBinding activityBinding;

        /** A second plug-in of the same class is ignored. */
        public void add(FlutterPlugin plugin) {
            if (plugins.containsKey(plugin.getClass())) return;
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(
                    dartExecutor, textureRegistry, platformViewRegistry));
            if (plugin instanceof ActivityAware && activityBinding != null)
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }

        /** Detaches from any earlier activity first. */
        public ActivityPluginBinding attachToActivity(Activity activity) {
            detachFromActivity();
            activityBinding = new ActivityPluginBinding(activity);
            for (FlutterPlugin p : plugins.values())
                if (p instanceof ActivityAware) ((ActivityAware) p).onAttachedToActivity(activityBinding);
            return activityBinding;
        }

        public void detachFromActivity() {
            if (activityBinding == null) return;
            for (FlutterPlugin p : plugins.values())
                if (p instanceof ActivityAware) ((ActivityAware) p).onDetachedFromActivity();
            activityBinding = null;
        }

        public ActivityPluginBinding getActivityBinding() { return activityBinding; }
    }
}
