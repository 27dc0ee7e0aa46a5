/*
 * Connects the barcode view factory to the Flutter engine and to the host activity. The engine
 * binding stored on engine attach supplies the messenger and the texture and platform view
 * registries used when the first activity arrives. That first attach builds the factory and
 * registers it under FLUTTER_PLUGIN_NAME, while later attaches only hand the new activity and its
 * permission-result listener to the same factory.
 */
package com.dravonor.barcodescanner

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

const val FLUTTER_PLUGIN_NAME = "plugins.flutter.io/sg_barcodereader"
class BarcodescannerPlugin : FlutterPlugin, ActivityAware {
    var barcodeFactory: BarcodescannerFactory? = null
    /**
     * Set on engine attach and cleared on engine detach; the activity attach path dereferences it
     * with !!, so an engine attach must come first.
     */
    var flutterPluginBinding: FlutterPluginBinding? = null
    val node: BarcodescannerFactory? = barcodeFactory
    /**
     * The factory the engine holds: a second registration under the same name is refused, so a
     * later activity is handed to this one.
     */
    private var registeredFactory: BarcodescannerFactory? = null
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        flutterPluginBinding = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Reuse path: the stored factory gets the new activity and is subscribed to this binding's
        // permission results, and the early return skips building and registering a second
        // factory.
        registeredFactory?.let {
            it.activity = binding.activity
            binding.addRequestPermissionsResultListener(it)
            barcodeFactory = it
            return
        }
        // The third argument lets the factory subscribe a permission-result listener to this
        // binding.
        barcodeFactory = BarcodescannerFactory(binding.activity,
            flutterPluginBinding!!.binaryMessenger,
            { binding.addRequestPermissionsResultListener(it) },
        flutterPluginBinding!!.textureRegistry)

        barcodeFactory?.let {
            flutterPluginBinding!!.platformViewRegistry
                .registerViewFactory(FLUTTER_PLUGIN_NAME, it)
            registeredFactory = it
        }
    }

    override fun onDetachedFromActivity() {
        // Only the current reference is cleared; registeredFactory is kept so the next activity
        // attach reuses it.
        this.barcodeFactory ?: return
        this.barcodeFactory = null
    }

    /**
     * A configuration change hands the new activity to the registered factory.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }
}
