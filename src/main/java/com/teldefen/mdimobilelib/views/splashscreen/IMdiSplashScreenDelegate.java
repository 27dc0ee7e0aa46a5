/*
 * Tells an owner that a splash screen has finished displaying.
 */
package com.teldefen.mdimobilelib.views.splashscreen;

public interface IMdiSplashScreenDelegate {
    void didFinishDisplaying(MdiSplashScreen splashScreen);
}
