package io.flutter.plugins;

import android.util.Log;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plug-ins with the engine, as Flutter's tool would generate it.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    // A plug-in that fails to register is logged and skipped, so the engine still starts with the
    // others.
    try {
      flutterEngine.getPlugins().add(new com.dravonor.barcodescanner.BarcodescannerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin barcodescanner, com.dravonor.barcodescanner.BarcodescannerPlugin", e);
    }
  }
}
