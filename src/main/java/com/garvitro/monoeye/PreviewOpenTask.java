/*
 * A runnable posted to the camera handler thread that performs one camera action chosen by mode: 0
 * and 1 release the camera, and any other value opens it. An open rechecks the surface and the
 * active and visible flags at run time and releases any camera already held. It then opens a
 * camera, applies the preview size, format and tuning, attaches the SurfaceTexture and starts the
 * preview. On failure it releases the camera and asks the controller for another attempt one
 * second later.
 */
package com.garvitro.monoeye;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.lang.reflect.Method;

import cameratuning.CameraTuner;

public final class PreviewOpenTask implements Runnable {

    /**
     * 0 is posted by stop and 1 by onPause, both as a release; 2 is posted by scheduleOpen.
     */
    public final int mode;

    public final LegacyCameraPreviewController controller;

    public PreviewOpenTask(LegacyCameraPreviewController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                controller.releaseCamera();
                return;
            case 1:
                controller.releaseCamera();
                return;
            default: // 2
                final SurfaceTexture surface = controller.surfaceTexture;
                // State may have changed since the task was posted, so a missing surface or a stop
                // or pause turns the open into a no-op.
                if (surface == null || !controller.active || !controller.visible) {
                    return;
                }
                try {
                    // Frees any camera still held, since the device can be opened only once.
                    controller.releaseCamera();
                    Camera requestedCamera;
                    final int count = Camera.getNumberOfCameras();
                    // Uses camera 1 whenever there are at least two cameras, otherwise camera 0.
                    final int index = count > 1 ? 1 : 0;
                    // hidden openLegacy with HAL version 1.0 (0x100), plain open where it is missing
                    try {
                        final Method method = Camera.class.getMethod("openLegacy", new Class[]{Integer.TYPE, Integer.TYPE});
                        // A static method, so it is invoked with a null receiver.
                        requestedCamera = (Camera) method.invoke(null, new Object[]{index, 256});
                    } catch (final Throwable ignored) {
                        // Any failure, including a missing method, falls back to the public open
                        // call.
                        requestedCamera = Camera.open(index);
                    }
                    controller.camera = requestedCamera;
                    controller.camera.setErrorCallback(new CameraErrorListener(controller));
                    final Camera.Parameters params = controller.camera.getParameters();
                    final Camera.Size size = controller.chooseSize(params.getSupportedPreviewSizes());
                    // The chosen size is written back to the controller, replacing the 1280x720
                    // default.
                    params.setPreviewSize(controller.previewWidth = size.width, controller.previewHeight = size.height);
                    params.setPreviewFormat(ImageFormat.NV21);
                    CameraTuner.applyBase(params);
                    CameraTuner.applyExtras(params);
                    controller.camera.setParameters(params);
                    // No frame callback is set, so preview frames go only to the texture.
                    controller.camera.setPreviewCallbackWithBuffer(null);
                    controller.camera.setDisplayOrientation(0);
                    controller.camera.setPreviewTexture(surface);
                    controller.camera.startPreview();
                    Log.i("LegacyCamPreview", "OES preview started " + controller.previewWidth + "x" + controller.previewHeight);
                } catch (final Throwable t) {
                    Log.w("LegacyCamPreview", "openCamera failed", t);
                    controller.releaseCamera();
                    // scheduleOpen returns at once when inactive or invisible, so retries stop
                    // after a stop or pause.
                    controller.scheduleOpen(1000L);
                }
                return;
        }
    }
}
