/*
 * Hosts a camera preview as a Flutter platform view, feeds its preview frames to a native barcode
 * library, and reports each decoded barcode back over a method channel. Construction reads the
 * creation parameters, registers the library's code licenses, initializes the library and sets its
 * level, direction, active codes and scanning rectangles. Once the view is attached, a
 * CameraHelper calls decodeHandler with each frame. Each frame is then scanned on a worker thread
 * under a lock on BarcodeScanner's class, its type is mapped to an SGBarcode code, and the result
 * is posted to resultHandler, which invokes "onBarcodeDetected". Channel calls start or stop the
 * preview and switch the flash, and dispose releases the camera and cleans up the library under
 * the same lock.
 */
package com.dravonor.barcodescanner

import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.os.Message
import android.view.SurfaceView
import android.view.View
import com.manateeworks.BarcodeScanner
import com.manateeworks.BarcodeScanner.MWBcleanupLib
import com.manateeworks.BarcodeScanner.MWBgetResultType
import com.manateeworks.BarcodeScanner.MWBinit
import com.manateeworks.BarcodeScanner.MWBregisterCode
import com.manateeworks.BarcodeScanner.MWBscanGrayscaleImage
import com.manateeworks.BarcodeScanner.MWBsetActiveCodes
import com.manateeworks.BarcodeScanner.MWBsetDirection
import com.manateeworks.BarcodeScanner.MWBsetLevel
import com.manateeworks.BarcodeScanner.MWBsetResultType
import com.manateeworks.BarcodeScanner.MWBsetScanningRect
import com.manateeworks.BarcodeScanner.MWResult
import com.manateeworks.BarcodeScanner.MWResults
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView
import io.flutter.view.TextureRegistry
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * The constructor arguments are read only in init below. The params map must hold effortLevel,
 * scanDirections, formatsMask and scanArea, or a cast in parseParameters throws and construction
 * fails.
 */
class BarcodeReaderView internal constructor(
    context: Context,
    messenger: BinaryMessenger,
    id: Int,
    params: Map<String, Any>,
    activity: Activity,
    channel: MethodChannel,
    textureRegistry: TextureRegistry
) : PlatformView, MethodCallHandler {

    private var decodeThread: Thread? = null
    private val context: Context
    /**
     * The same SurfaceView is returned by getView and handed to CameraHelper as its preview
     * surface.
     */
    private var cameraView: SurfaceView
    private var methodChannel: MethodChannel

    /**
     * This stays null until onFlutterViewAttached runs, and every caller uses ?., so start, stop
     * and flash calls made before attachment do nothing.
     */
    private var cameraHelper: CameraHelper? = null
    private var activity: Activity
    /**
     * The no-argument Handler binds to the looper of the thread that runs init, so
     * "onBarcodeDetected" is invoked on that thread rather than on a decode thread.
     */
    val resultHandler: Handler

    // Các biến cấu hình scanner
    private var effortLevel: Int = 3 // Mức độ nỗ lực quét
    private var scanDirections: Int = BarcodeScanner.MWB_SCANDIRECTION_OMNI // Hướng quét: 1=ngang, 2=dọc, 4=cả hai
    private var formatsMask: ArrayList<Int> = arrayListOf() // Các định dạng cần quét
    /**
     * These defaults are always overwritten by parseParameters in init, before setupBarcodeScanner
     * passes them to MWBsetScanningRect.
     */
    private var scanAreaX: Float = 0.0f
    private var scanAreaY: Float = 0.0f
    private var scanAreaWidth: Float = 100.0f
    private var scanAreaHeight: Float = 100.0f
    /**
     * This flag is read and written only while holding the lock on BarcodeScanner::class.java, and
     * that lock is what lets decode see the write made by dispose.
     */
    private var disposed = false

    override fun getView(): View {
       return cameraView
    }

    /**
     * Releases the camera, and the scanning library's resources once no decode is running.
     */
    override fun dispose() {
       cameraHelper?.releaseCamera()
       // Because decode holds the same lock, cleanup waits for any scan already running, and any
       // scan that starts afterward sees disposed and skips the library.
       synchronized(BarcodeScanner::class.java) {
           disposed = true
           MWBcleanupLib()
       }
    }

    override fun onFlutterViewAttached(flutterView: View) {
       // The null check keeps the existing helper when the view attaches again, instead of
       // creating a second one.
       if(cameraHelper == null) {
           // The bound reference ::decodeHandler is what the helper calls with each frame's bytes
           // and its camera.
           cameraHelper = CameraHelper(activity, cameraView, ::decodeHandler)
       }
    }


    /**
     * Each known method is answered with success once it has run, and any other name with
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "startScan") {
            startScan()
        } else if (call.method == "stopScan") {
            stopScan()
        } else if (call.method == "onFlashLight") {
            onFlashLight()
        } else if (call.method == "offFlashLight") {
            offFlashLight()
        } else {
            result.notImplemented()
            return
        }
        result.success(null)
    }

    // Phương thức phân tích các tham số cấu hình
    fun parseParameters(params: Map<String, Any>) {
        // Each cast throws if its key is missing or holds another type, and because init calls
        // this method, the failure aborts construction.
        effortLevel = params["effortLevel"] as Int
        scanDirections = params["scanDirections"] as Int
        formatsMask = params["formatsMask"] as ArrayList<Int>
        val scanAreaData = params["scanArea"] as Map<String, Float>
        // The values arrive as Double and are narrowed to Float, so 12.5 becomes 12.5f.
        scanAreaX = (scanAreaData["x"] as Double).toFloat()
        scanAreaY = (scanAreaData["y"] as Double).toFloat()
        scanAreaWidth = (scanAreaData["width"] as Double).toFloat()
        scanAreaHeight = (scanAreaData["height"] as Double).toFloat()
    }

    /**
     * The factory calls refresh once camera permission is known to be granted, and it only starts
     * the preview.
     */
    fun refresh() {
        startScan()
    }

    fun startScan() {
        cameraHelper?.startPreview()
    }

    fun stopScan() {
        cameraHelper?.stopPreview()
    }

    fun onFlashLight() {
        cameraHelper?.flashOn()

    }

    fun offFlashLight() {
        cameraHelper?.flashOff()
    }

    /**
     * Runs once for each preview frame the camera helper delivers. Each frame is decoded on its
     * own new thread, and those threads wait in decode for one another's scans.
     */
    fun decodeHandler(data: ByteArray, camera: Camera?) {
        // The preview size is read on the calling thread before the worker starts, and the !!
        // throws if the helper passes a null camera.
        val size = camera!!.parameters.previewSize
        object : Thread() {
            override fun run() {
                // The width and height come from the camera's preview size and tell the library
                // the dimensions of the frame buffer.
                val result = decode(data, size.width, size.height)
                if (result != null) {
                    // The text is built from the raw result bytes through convertToString, not
                    // from result.text.
                    val text: String = convertToString(result.bytes)
                    // A library type not listed below stays SGBarcode_NONE.
                    var type = SGBarcode_NONE
                    // Chuyển loại mã của thư viện sang định dạng SGBarcode
                    when (result.type) {
                        BarcodeScanner.FOUND_DM -> type = SGBarcode_DM
                        // ITF-14 and both 2-of-5 variants all report SGBarcode_CODE_25, which is
                        // 0x20.
                        BarcodeScanner.FOUND_ITF14 -> type = SGBarcode_CODE_25
                        BarcodeScanner.FOUND_EAN_13 -> type = SGBarcode_EAN_13
                        BarcodeScanner.FOUND_EAN_8 -> type = SGBarcode_EAN_8
                        BarcodeScanner.FOUND_PDF -> type = SGBarcode_PDF
                        BarcodeScanner.FOUND_QR -> type = SGBarcode_QR
                        BarcodeScanner.FOUND_25_INTERLEAVED, BarcodeScanner.FOUND_25_STANDARD -> type = SGBarcode_CODE_25
                    }

                    // The message's what is DECODE_ID and its obj is the text, while arg1 carries
                    // the SGBarcode code. sendToTarget queues the message on resultHandler's
                    // thread.
                    val message: Message = Message.obtain(resultHandler, DECODE_ID, text)
                    message.arg1 = type
                    message.sendToTarget()
                }
            }
        }.start()
    }

    /**
     * The bytes are decoded with the platform default charset, so the bytes 0x41 0x42 give "AB".
     */
    fun convertToString(result: ByteArray): String {
        var text = ""
        try {
            val charset: Charset = Charset.defaultCharset()
            text = String(result, charset)
        } catch (e: UnsupportedEncodingException) {
            for (j in result.indices) text += result[j].toInt().toChar()
            e.printStackTrace()
        }
        return text
    }

    /**
     * Init runs this method once, before setupBarcodeScanner. It sets the result type and makes
     * nine license registrations before calling MWBinit.
     */
    fun initBarcodeScanner(){
        if (activity != null) {
            // MWB_RESULT_TYPE_MW makes the library return a packed MWResults buffer, which is the
            // first branch in decode.
            MWBsetResultType(BarcodeScanner.MWB_RESULT_TYPE_MW);
            // Đăng ký giấy phép cho từng loại mã (theo mask của thư viện)
            MWBregisterCode(0x40,
                    "YOUR_PDF_LICENSE_NAME",
                    "YOUR_PDF_LICENSE_KEY");
            MWBregisterCode(0x1,
                    "YOUR_QR_LICENSE_NAME",
                    "YOUR_QR_LICENSE_KEY");
            MWBregisterCode(0x8,
                    "YOUR_C39_LICENSE_NAME",
                    "YOUR_C39_LICENSE_KEY");
            MWBregisterCode(0x200,
                    "YOUR_C93_LICENSE_NAME",
                    "YOUR_C93_LICENSE_KEY");
            MWBregisterCode(0x2,
                    "YOUR_DM_LICENSE_NAME",
                    "YOUR_DM_LICENSE_KEY");
            MWBregisterCode(0x10,
                    "YOUR_EANUPC_LICENSE_NAME",
                    "YOUR_EANUPC_LICENSE_KEY");
            MWBregisterCode(0x20,
                    "YOUR_C128_LICENSE_NAME",
                    "YOUR_C128_LICENSE_KEY");
            MWBregisterCode(0x100,
                    "YOUR_C25_LICENSE_NAME",
                    "YOUR_C25_LICENSE_KEY");
            MWBregisterCode(0x400,
                    "YOUR_CB_LICENSE_NAME",
                    "YOUR_CB_LICENSE_KEY");
            MWBinit(activity);
        }
    }

    // Phương thức cấu hình scanner dựa trên các tham số
    fun setupBarcodeScanner() {
        // Thiết lập mức độ nỗ lực
        MWBsetLevel(effortLevel)

        // Thiết lập hướng quét
        MWBsetDirection(scanDirections)

        // Thiết lập các định dạng cần quét (SGBarcode -> mask của thư viện)
        var activeCodesMask = 0
        // EAN-13 and EAN-8 both map to the single library mask MWB_CODE_MASK_EANUPC, so choosing
        // either one enables both. An empty list leaves the mask at 0.
        for (format in formatsMask) {
            // Values that match no branch add nothing. For example, formatsMask [1, 16] gives the
            // DM mask OR the QR mask, and each of those codes gets the scan rectangle.
            when(format) {
                SGBarcode_DM -> {
                    activeCodesMask = activeCodesMask or BarcodeScanner.MWB_CODE_MASK_DM
                    // Every selected code gets the same rectangle, taken from the scanArea
                    // parameters.
                    MWBsetScanningRect(BarcodeScanner.MWB_CODE_MASK_DM, scanAreaX, scanAreaY, scanAreaWidth, scanAreaHeight)
                }
                SGBarcode_EAN_13 -> {
                    activeCodesMask = activeCodesMask or BarcodeScanner.MWB_CODE_MASK_EANUPC
                    MWBsetScanningRect(BarcodeScanner.MWB_CODE_MASK_EANUPC, scanAreaX, scanAreaY, scanAreaWidth, scanAreaHeight)
                }
                SGBarcode_EAN_8 -> {
                    activeCodesMask = activeCodesMask or BarcodeScanner.MWB_CODE_MASK_EANUPC
                    MWBsetScanningRect(BarcodeScanner.MWB_CODE_MASK_EANUPC, scanAreaX, scanAreaY, scanAreaWidth, scanAreaHeight)
                }
                SGBarcode_PDF -> {
                    activeCodesMask = activeCodesMask or BarcodeScanner.MWB_CODE_MASK_PDF
                    MWBsetScanningRect(BarcodeScanner.MWB_CODE_MASK_PDF, scanAreaX, scanAreaY, scanAreaWidth, scanAreaHeight)
                }
                SGBarcode_QR -> {
                    activeCodesMask = activeCodesMask or BarcodeScanner.MWB_CODE_MASK_QR
                    MWBsetScanningRect(BarcodeScanner.MWB_CODE_MASK_QR, scanAreaX, scanAreaY, scanAreaWidth, scanAreaHeight)
                }
                SGBarcode_CODE_25 -> {
                    activeCodesMask = activeCodesMask or BarcodeScanner.MWB_CODE_MASK_25
                    MWBsetScanningRect(BarcodeScanner.MWB_CODE_MASK_25, scanAreaX, scanAreaY, scanAreaWidth, scanAreaHeight)
                }
            }
        }
        // The mask is set once, after the loop, so any code that is not selected stays inactive.
        MWBsetActiveCodes(activeCodesMask)
    }

    /**
     * This returns the first result in MW mode, or a result built from the raw bytes in RAW mode.
     * It returns null when the view is disposed, when the scan returns nothing, when there are no
     * results, or when the result type is anything else.
     */
    fun decode(data: ByteArray, width: Int, height: Int): BarcodeScanner.MWResult? {
        // The library is one global scanner: one scan at a time, and none once this view is
        // disposed.
        val rawResult: ByteArray? = synchronized(BarcodeScanner::class.java) {
            if (disposed) null else MWBscanGrayscaleImage(data, width, height)
        }
        // initBarcodeScanner sets MWB_RESULT_TYPE_MW, so this is the branch normally taken.
        if (rawResult != null && MWBgetResultType() == BarcodeScanner.MWB_RESULT_TYPE_MW) {
            val mwResults: MWResults = MWResults(rawResult)
            
            // Only the first result is used. With a count of 2, getResult(0) is returned and the
            // second result is dropped.
            if (mwResults.count > 0) {
                val mwResult: MWResult = mwResults.getResult(0)
                return mwResult
            }
        } else if (rawResult != null && MWBgetResultType() == BarcodeScanner.MWB_RESULT_TYPE_RAW) {
            val mwResult: MWResult = MWResult()
            mwResult.bytes = rawResult
            mwResult.text = rawResult.toString()
            mwResult.type = BarcodeScanner.MWBgetLastType()
            mwResult.bytesLength = rawResult.size
            return mwResult
        }
        return null
    }

    /**
     * parseParameters must run before setupBarcodeScanner, because setupBarcodeScanner reads the
     * fields that parseParameters stores.
     */
    init {
        this.context = context
        cameraView = SurfaceView(this.context)
        methodChannel = channel
        // The factory builds a new channel with the same name for each view, so the most recently
        // constructed view becomes the handler for that name.
        methodChannel.setMethodCallHandler(this)
        this.activity = activity

        resultHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // Decode results are the only messages sent to this handler, and they are
                // identified by DECODE_ID.
                if (msg.what == DECODE_ID) {
                    val data = msg.obj as String
                    val format = msg.arg1
                    // The format value is the int from arg1 and the code value is the decoded
                    // text.
                    methodChannel.invokeMethod(
                            "onBarcodeDetected",
                            mapOf("format" to format, "code" to data)
                    )
                }
            }
        }
        // Phân tích các tham số từ Flutter
        parseParameters(params)

        // Khởi tạo và cấu hình scanner barcode
        initBarcodeScanner()
        setupBarcodeScanner()
    }
}

/**
 * DECODE_ID is the message what value shared by decodeHandler and resultHandler.
 */
const val DECODE_ID = 111
/**
 * These codes are the values expected in formatsMask and sent as "format". NONE is sent for
 * library types that have no mapping.
 */
const val SGBarcode_NONE = 0x0
const val SGBarcode_DM = 0x00000001
const val SGBarcode_EAN_13 = 0x00000002
const val SGBarcode_EAN_8 = 0x00000004
const val SGBarcode_AUTODETECT = 0x00000008
const val SGBarcode_CODE_25 = 0x00000020
const val SGBarcode_QR = 0x00000010
const val SGBarcode_PDF = 0x00000008
const val SGBarcode_OMNI = 0x00000004
const val SGBarcode_HORIZONTAL = 0x00000001
const val SGBarcode_VERTICAL = 0x00000002
