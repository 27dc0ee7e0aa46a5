package com.dravotec.prlottery;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravonor.barcodescanner.CameraHelperKt;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The phone's back camera: Robolectric's camera, keeping the one last opened so a test can show it frames. */
@Implements(Camera.class)
public class CameraHardware extends ShadowCamera {
    /**
     * Static, so a test can reach the camera the code under test opened. install() clears it.
     */
    static Camera opened;
    /** The focus modes the camera has (Robolectric's camera says "auto" alone). */
    static String focusModes;

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        // Replaces the shadow's lone "auto" with the modes this test set up.
        opened.getParameters().set("focus-mode-values", focusModes);
        return opened;
    }

    /** As a real camera does, a focus mode it lacks fails the whole set. */
    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        // Without this, a focus mode the camera lacks would be accepted silently, and the focus
        // fallback would go untested.
        if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) throw new RuntimeException("setParameters failed");
        super.setParameters(parameters);
    }

    static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera at 90 degrees is why view sizes are matched against preview sizes turned.
        info.orientation = 90;
        addCameraInfo(0, info);
        opened = null;
        // By default the camera offers continuous-video.
        // onACameraWithoutContinuousVideoFocusTheFlashToggles narrows it to "auto".
        focusModes = "auto,continuous-video";
    }

    /** What Android does once the view's surface exists. */
    static void createSurface(SurfaceView view) {
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Calls every registered callback, the way Android does once the surface is created.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
    }

    static void showQrCode(String text) throws Exception {
        showCode(BarcodeFormat.QR_CODE, text);
    }

    /** Preview frames (NV21, the preview size) holding a code of text, as many as CameraHelper takes for one decode. */
    static void showCode(BarcodeFormat format, String text) throws Exception {
        Camera.Size size = opened.getParameters().getPreviewSize();
        // The code is drawn into at most three quarters of the width and half the height. At
        // 640x480 that is 480x240.
        BitMatrix code = new MultiFormatWriter().encode(text, format, size.width * 3 / 4, size.height / 2);
        // NV21 is a width*height luma plane followed by half as many interleaved chroma bytes. At
        // 640x480 that is 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A chroma of 128 means no colour, so only the luma plane carries the picture.
        Arrays.fill(frame, (byte) 128);
        // White luma background. Dark modules are set to 0 below, centred by the offsets.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++) if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
        // Sends as many frames as CameraHelper collects for one decode attempt.
        for (int i = 0; i < CameraHelperKt.FRAMELIMIT; i++) shadowOf(opened).invokePreviewCallback(frame);
    }
}
