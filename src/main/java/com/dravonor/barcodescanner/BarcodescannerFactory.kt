/*
 * Creates BarcodeReaderView platform views and starts their preview once camera permission is
 * granted. At construction the factory registers itself through permissionsAdder as a listener for
 * permission results. Each create builds a view on a fixed channel name, keeps it as the current
 * view and asks for permission. When the permission is already held, or when a request comes back
 * granted, the kept view's refresh starts the preview.
 */
package com.dravonor.barcodescanner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.view.TextureRegistry

class BarcodescannerFactory (
        var activity: Activity,
        private val messenger: BinaryMessenger,
        private val permissionsAdder: (PluginRegistry.RequestPermissionsResultListener) -> Any,
        private val textureRegistry: TextureRegistry
) :PlatformViewFactory(StandardMessageCodec.INSTANCE), PluginRegistry.RequestPermissionsResultListener{
    /**
     * This request code links a request to its result. Results carrying any other code return
     * false, leaving them for other listeners.
     */
    private val CAMERA_REQUEST_ID = 9796
    /**
     * Only the most recently created view is held, and it is the only one that gets refresh.
     */
    private var readerView: BarcodeReaderView? = null
    /**
     * This flag is set when a request starts and cleared only when the result for
     * CAMERA_REQUEST_ID arrives.
     */
    private var waitingOnPermission = false

    init {
        permissionsAdder(this)
    }

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // The args are cast unchecked, and the view's parseParameters then reads the keys it needs
        // from them.
        val params = args as Map<String, Any>
        val channel = MethodChannel(messenger, "plugins.flutter.io/sg_barcodereader")
        readerView = BarcodeReaderView(context as Context, messenger, viewId, params, this.activity, channel, textureRegistry )
        // The view is assigned before the request is made, so an immediate grant has a view to
        // refresh.
        requestPermission()
        return readerView!!
    }

    fun requestPermission(): Boolean {
        if (waitingOnPermission) {
            return false
        }
        waitingOnPermission = true
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_ID)
        } else readerView?.refresh()
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != CAMERA_REQUEST_ID) {
            return false
        }
        waitingOnPermission = false
        // Only one permission is requested, so only the first grant result is checked.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            readerView?.refresh()
            return true
        }
        return false
    }
}
