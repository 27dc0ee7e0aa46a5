package io.flutter.plugins;

import android.util.Log;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Do not edit.
 * Registers the plug-ins that support the Android platform with a FlutterEngine.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.dravonor.barcodescanner.BarcodescannerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin barcodescanner, com.dravonor.barcodescanner.BarcodescannerPlugin", e);
    }
  }
}
