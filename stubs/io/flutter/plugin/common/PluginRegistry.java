// Stand-in for the Flutter embedding (not served by any registry): only the members this project calls.
package io.flutter.plugin.common;


public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
