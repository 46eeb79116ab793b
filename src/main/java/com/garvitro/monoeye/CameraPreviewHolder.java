/*
 * Holds the single legacy preview controller for one container and rebuilds the whole preview when
 * setDvrActive asks for a different mode. A rebuild stops the old controller, empties the
 * container, then creates a LegacyCameraPreviewController and sets its flags. It then attaches a
 * full-size GL surface view whose PreviewRenderer receives the telemetry, settings, mode and a
 * DeferredCall wrapping the controller. The active and lastMode fields record what is currently
 * built, so a repeated call with the same mode does nothing.
 */
package com.garvitro.monoeye;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.FrameLayout;

import work.DeferredCall;

/**
 * Owns the legacy camera preview for one root FrameLayout and recreates it only when the mode flips.
 */
public final class CameraPreviewHolder {

    public final Context context;
    public final androidx.lifecycle.o_2 lifecycleOwner;
    public final FrameLayout container;
    public final TelemetryState telemetry;
    public final OverlaySettings settings;
    public final HudHost host;

    /**
     * Set once a preview has been built; together with lastMode it decides whether setDvrActive
     * can return early.
     */
    public boolean active;
    public Boolean lastMode;
    public LegacyCameraPreviewController previewController;

    /**
     * @param container  the FrameLayout that will host the camera preview view.
     */
    public CameraPreviewHolder(Context context,
                        androidx.lifecycle.o_2 lifecycleOwner,
                        FrameLayout container,
                        TelemetryState telemetry,
                        OverlaySettings settings,
                        HudHost host) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.container = container;
        this.telemetry = telemetry;
        this.settings = settings;
        this.host = host;
    }

    /**
     * Recreates the controller only when the mode actually changed (or was uninitialised) — stable while it
     * matches.
     */
    public void setDvrActive(boolean dvrActive) {
        // Example: after setDvrActive(true), another setDvrActive(true) returns here, while
        // setDvrActive(false) falls through and rebuilds everything.
        if (active && lastMode != null && lastMode == dvrActive) return;
        active = false;
        lastMode = null;

        // The previous controller is stopped and dropped before the container is cleared, so only
        // one controller is held at a time.
        if (previewController != null) {
            previewController.stop();
            previewController = null;
        }
        container.removeAllViews();

        if (!active) {
            active = true;
            lastMode = dvrActive;
            LegacyCameraPreviewController controller = new LegacyCameraPreviewController(
                    context, lifecycleOwner, container, telemetry, settings, host);
            previewController = controller;
            // The controller's flags are filled in before its surface view exists, with no surface
            // texture yet.
            controller.dvrShared = dvrActive;
            controller.active = true;
            controller.visible = true;
            controller.surfaceTexture = null;
            container.removeAllViews();
            ((androidx.activity.n_2) lifecycleOwner).G.a(controller);
            // The deferred call is built around the new controller and handed to the renderer
            // below.
            DeferredCall deferredCall = new DeferredCall(10, controller);
            PreviewSurfaceView surfaceView = new PreviewSurfaceView(context);
            // OpenGL ES 2 context that is kept across pause; the view only redraws when a render
            // is requested.
            surfaceView.setEGLContextClientVersion(2);
            surfaceView.setPreserveEGLContextOnPause(true);
            surfaceView.setRenderer(new PreviewRenderer(context, telemetry, settings, dvrActive, surfaceView, deferredCall));
            surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            // The surface view is stored on the controller as its session before being added to
            // fill the container.
            controller.session = surfaceView;
            container.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // A dedicated camera thread and handler are created only when dvrActive is false.
            if (!dvrActive) {
                (controller.cameraThread = new HandlerThread("legacy_camera_preview")).start();
                // getLooper waits until the started thread has prepared its looper, so the handler
                // posts onto that thread.
                Looper looper = controller.cameraThread.getLooper();
                controller.handler = new Handler(looper);
            }
        }
    }

}
