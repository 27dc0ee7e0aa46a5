/*
 * Drives a legacy android.hardware.Camera preview inside a SurfaceView and feeds a sampled subset
 * of preview frames to a decode callback. The surface callbacks set up in the constructor run the
 * lifecycle: creation opens a camera if none is held and starts the preview, a size change records
 * half the surface size as the picture size target, and destruction releases the camera. Opening
 * reads the parameters into mParameters, sets NV21 preview, preview and picture sizes and
 * continuous video focus, and installs this object as the preview callback. The torch methods
 * reuse those stored parameters.
 */
package com.dravonor.barcodescanner

import android.app.Activity
import android.graphics.ImageFormat
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

const val FRAMELIMIT:Int = 5
class CameraHelper: android.hardware.Camera.PreviewCallback {
    /**
     * Filled when a camera is opened; flashOn and flashOff read it, so calling them before
     * parameters were read throws UninitializedPropertyAccessException.
     */
    private lateinit var mParameters: Camera.Parameters
    private var mCamera: Camera? = null
    private lateinit var mSurfaceView: SurfaceView
    private var picWidth:Int = 0
    private var picHeight:Int = 0
    private lateinit var mActivity: Activity
    var mCameraFacing: Int = CameraInfo.CAMERA_FACING_BACK
    var mDisplayOrientation:Int = 0
    /**
     * Frames seen since the last decode; reset to 0 each time a frame is decoded.
     */
    var count:Int = 0
    lateinit var mSurfaceHolder: SurfaceHolder
    lateinit var decodeHandler: (ByteArray, Camera?) ->Any

    constructor(activity: Activity, surfaceView: SurfaceView,decodeHandler: (ByteArray, Camera?) ->Any){
        this.mSurfaceView = surfaceView
        this.mSurfaceHolder = mSurfaceView.holder
        this.mActivity = activity
        this.decodeHandler = decodeHandler
        init()
    }

    private fun init(){
        mSurfaceHolder.addCallback(object: SurfaceHolder.Callback{
            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
                // Half the surface size becomes the target for the picture size chosen at the next
                // camera open.
                picWidth = width/2
                picHeight = height/2
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                releaseCamera()
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                // Opens only when no camera is held; if opening fails mCamera stays null and
                // startPreview does nothing.
                if (mCamera == null){
                    openCamera(mCameraFacing)
                }
                startPreview()
            }

        })
    }

    fun startPreview(){
        mCamera?.let {
            it.setPreviewDisplay(mSurfaceHolder)
            setCameraDisplayOrientation(mActivity)
            it.startPreview()

        }
    }

    fun releaseCamera(){
        mCamera?.let {
            it.stopPreview()
            // The preview callback is cleared before release so no further frame reaches
            // decodeHandler, and mCamera becomes null so the next surface creation opens a fresh
            // camera.
            it.setPreviewCallback(null)
            it.release()
            mCamera = null

        }
    }

    fun stopPreview(){
        mCamera?.stopPreview()
    }

    fun flashOn(){
        mParameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
        mCamera?.setParameters(mParameters)
    }

    fun flashOff(){
        mParameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
        mCamera?.setParameters(mParameters)
    }

    private fun openCamera(cameraFacing:Int = CameraInfo.CAMERA_FACING_BACK):Boolean{
         val supportCameraFacing:Boolean = supportCameraFacing(cameraFacing)
        // Returns false when no camera reports the requested facing or when opening or configuring
        // throws.
        if (supportCameraFacing){
            try {
                mCamera = Camera.open(cameraFacing)
                initParameters(mCamera!!)
                mCamera?.setPreviewCallback(this)
            }catch (e: Exception){
                e.printStackTrace()
                return false
            }
        }
        return supportCameraFacing
    }

    private fun supportCameraFacing(cameraFacing:Int):Boolean{
        val cameraInfo: CameraInfo = CameraInfo()
        val numberOfCameras:Int = Camera.getNumberOfCameras()
        // Scans every camera index and stops at the first whose facing matches; with zero cameras
        // the range is empty and false is returned.
        for (i in 0..numberOfCameras-1){
            Camera.getCameraInfo(i,cameraInfo)
            if (cameraInfo.facing == cameraFacing) return true
        }
        return false

    }

    private fun initParameters(camera: Camera){
        try {
            mParameters = camera.parameters
            mParameters.setPreviewFormat(ImageFormat.NV21)
            val width = mSurfaceView.width
            val height = mSurfaceView.height
            val bestSize = getBestSize(width, height, mParameters.supportedPreviewSizes)
            bestSize?.let {
                mParameters.setPreviewSize(it.width,it.height)
            }
            // If picWidth and picHeight are still 0, the target ratio is NaN, no comparison passes
            // and the picture size is left unchanged.
            val pictureSize = getBestSize(picWidth, picHeight, mParameters.supportedPictureSizes)
            pictureSize?.let {
                mParameters.setPictureSize(it.width,it.height)
            }
            if (mParameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
            }
            // All settings are applied in this one call; an exception anywhere above is only
            // logged and skips it.
            camera.parameters = mParameters

        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun getBestSize(
        targetWidth: Int,
        targetHeight: Int,
        sizeList: List<Camera.Size>
    ): Camera.Size? {
        // The target is height over width while each candidate is width over height. Example:
        // target 1080x1920 gives 1.778; a 1280x720 size scores 0 and 640x480 (1.333) scores 0.444,
        // so 1280x720 wins unless 1920x1080 is listed, which matches exactly and stops the loop.
        val targetRatio:Double = targetHeight.toDouble() / targetWidth
        var bestSize: Camera.Size? = null
        // Starting at targetRatio means a candidate is picked only if its difference is smaller
        // than the target ratio itself.
        var minRatioDifference: Double = targetRatio

        // An exact match with swapped dimensions wins; otherwise take the closest aspect ratio.
        for (size in sizeList){
            if (size.width == targetHeight && size.height == targetWidth){
                bestSize = size
                break
            }else{
                val ratio:Double = size.width.toDouble() / size.height.toDouble()
                val ratioDifference:Double  = Math.abs(ratio-targetRatio)
                if (Math.abs(ratioDifference) < minRatioDifference){
                    minRatioDifference = Math.abs(ratioDifference)
                    bestSize = size
                }
            }

        }
        return bestSize
    }

    private fun setCameraDisplayOrientation(activity: Activity) {
        val cameraInfo = CameraInfo()
        Camera.getCameraInfo(mCameraFacing, cameraInfo)
        val rotation:Int = activity.windowManager.defaultDisplay.rotation
        var degree:Int = 0
        // Any other rotation value leaves degree at 0.
        when(rotation) {
            Surface.ROTATION_0 -> degree = 0
            Surface.ROTATION_90 -> degree = 90
            Surface.ROTATION_180 -> degree = 180
            Surface.ROTATION_270 -> degree = 270
        }
        // Front camera: orientation 270 at rotation 0 gives (270 + 0) % 360 = 270, then (360 -
        // 270) % 360 = 90. Back camera: orientation 90 at rotation 90 gives (90 - 90 + 360) % 360
        // = 0.
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT){
            mDisplayOrientation = (cameraInfo.orientation+degree) %360
            mDisplayOrientation = (360-mDisplayOrientation)%360
        }else{
            mDisplayOrientation = (cameraInfo.orientation - degree + 360)%360
        }

        mCamera?.setDisplayOrientation(mDisplayOrientation)

    }

    // Only every FRAMELIMIT-th preview frame is handed to the decoder.
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        // With FRAMELIMIT 5 the decoder sees the 5th, 10th, 15th frame and so on; all other frames
        // are dropped.
        count++
        if (count >= FRAMELIMIT){
            count = 0
            decodeHandler(data!!,camera)
        }
    }


}
