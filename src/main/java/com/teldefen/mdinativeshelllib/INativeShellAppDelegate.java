package com.teldefen.mdinativeshelllib;

public interface INativeShellAppDelegate {
    /**
     * On Ready will be called once the shell is ready to use.
     * This is best spot to put any code that interacts with the controller javascript
     */
    void onNativeShellReady(NativeShellActivity activity);

    /**
     * Called when activity is resumed.  Typically used to do things like poll the GPS for location.
     */
    void onNativeShellResume(NativeShellActivity activity);

    /**
     * Called when activity is paused.  Typically used to release resources like files or gps
     */
    void onNativeShellPause(NativeShellActivity activity);

    /**
     * Return true if you want to enable debug console
     */
    boolean shouldEnableDebugView();
}
