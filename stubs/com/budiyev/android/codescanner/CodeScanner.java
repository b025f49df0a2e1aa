/*
 * Stand-in for the code-scanner library's CodeScanner (the library is not served here): it opens
 * the camera (android.hardware.Camera), takes the preview frames and decodes them with zxing; a
 * decoded code goes to the DecodeCallback.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CodeScanner {

    private DecodeCallback decodeCallback;
    private ScanMode scanMode = ScanMode.SINGLE;
    private boolean autoFocus = true;
    private boolean flash = false;
    private boolean decoding = false;
    private Camera camera;

    public CodeScanner(Context context, CodeScannerView view) {
        // the preview frames are taken from the camera; the view only holds the scanner's place
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.decodeCallback = callback;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    /** Auto focus on or off. */
    public void setAutoFocusEnabled(boolean enabled) {
        this.autoFocus = enabled;
    }

    /** Flash (torch) on or off. */
    public void setFlashEnabled(boolean enabled) {
        this.flash = enabled;
    }

    /** Starts the preview: opens the camera if needed and decodes its frames. */
    public void startPreview() {
        if (camera == null) {
            camera = Camera.open();
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        if (autoFocus) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                decodeFrame(data, frameCamera.getParameters().getPreviewSize());
            }
        });
        decoding = true;
        camera.startPreview();
    }

    /** Stops the preview. */
    public void stopPreview() {
        decoding = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Releases the camera. */
    public void releaseResources() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void decodeFrame(byte[] data, Camera.Size size) {
        if (!decoding || decodeCallback == null) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return;
        }
        if (scanMode == ScanMode.SINGLE) {
            decoding = false;
        }
        decodeCallback.onDecoded(result);
    }
}
