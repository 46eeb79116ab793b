/*
 * Contract for zoom handling: the zoom range, plus hooks for capture results, request building,
 * readiness and status changes.
 */
package session;

import android.hardware.camera2.TotalCaptureResult;

import camera.Camera2ConfigConverter;

/** Zoom of a camera2 camera (CameraX's ZoomControl.ZoomImpl). */
public interface ZoomHandler {
    float getMaxZoom();

    float getMinZoom();

    void onCaptureCompleted(TotalCaptureResult result);

    void onConfigured(Camera2ConfigConverter builder);

    void onReady();

    void onStatus(int status);
}
