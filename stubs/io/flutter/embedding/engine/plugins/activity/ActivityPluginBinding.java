// Stand-in for the Flutter embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

/** The engine's link to one activity; keeps the plug-ins' permission result listeners. */
public class ActivityPluginBinding {
    private final Activity activity;
    private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    /** Hands the result to every listener; true if one handled it. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (RequestPermissionsResultListener l : new ArrayList<>(permissionListeners))
            handled |= l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        return handled;
    }
}
