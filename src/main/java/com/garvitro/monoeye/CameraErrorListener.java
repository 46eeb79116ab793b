package com.garvitro.monoeye;

import android.hardware.Camera;
import android.util.Log;

/**
 * Camera error callback of the HUD preview. The camera is unusable after an error, so it is
 * released and opened again after 1 s, as after a failed open.
 */
public final class CameraErrorListener implements Camera.ErrorCallback {

    public final LegacyCameraPreviewController controller;

    public CameraErrorListener(LegacyCameraPreviewController controller) {
        this.controller = controller;
    }

    @Override
    public final void onError(int error, Camera camera) {
        Log.w("LegacyCamPreview", "camera error " + error);
        controller.releaseCamera();
        controller.scheduleOpen(1000L);
    }
}
