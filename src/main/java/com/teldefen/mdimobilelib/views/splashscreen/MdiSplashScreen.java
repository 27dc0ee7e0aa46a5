/*
 * An abstract activity whose subclass names its layout through getLayoutId; onCreate sets that
 * layout as the whole screen.
 */
package com.teldefen.mdimobilelib.views.splashscreen;

import android.app.Activity;
import android.os.Bundle;

public abstract class MdiSplashScreen extends Activity{

    //******* CONSTANTS ********//
    private static final String TAG = "MdiSplashScreen";

    //******* LIFECYCLE EVENTS ********//
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Runs inside super.onCreate, so a subclass's getLayoutId must not rely on fields that the
        // subclass's own onCreate sets afterwards.
        this.setContentView( this.getLayoutId() );
    }


    //******* ABSTRACT PROPERTIES *******//
    public abstract int getLayoutId();
}
