/*
 * Runs a legacy android.hardware.Camera preview into a SurfaceTexture, doing all camera work on a
 * dedicated handler thread and following the owner's lifecycle. Each camera action is a
 * PreviewOpenTask posted to that handler: mode 2 opens and starts the preview, and modes 0 and 1
 * release the camera. Callers and the lifecycle callbacks only flip the active and visible flags
 * and queue tasks, and each queued open rechecks those flags and the surface when it runs. Every
 * post first clears the handler queue, so only the most recent request survives.
 */
package com.garvitro.monoeye;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.FrameLayout;

import java.util.List;

/**
 * The handler thread, handler, camera and surface are public fields that the open task reads on
 * the camera thread; surfaceTexture is volatile for that reason, and previewWidth and
 * previewHeight start at 1280x720 until an open stores the chosen size.
 */
public class LegacyCameraPreviewController implements androidx.lifecycle.n_2 { public PreviewSurfaceView session; public HandlerThread cameraThread; public Handler handler; public Camera camera; public boolean active, visible; public boolean dvrShared; public volatile SurfaceTexture surfaceTexture; public int previewWidth = 1280, previewHeight = 720; public final androidx.lifecycle.o_2 lifecycleOwner;

    public LegacyCameraPreviewController(Context context, androidx.lifecycle.o_2 lifecycleOwner, FrameLayout container, TelemetryState state, OverlaySettings settings, HudHost hudSettingsHost) { this.lifecycleOwner = lifecycleOwner; }

    /**
     * Does nothing unless active, visible and a handler are all set; dropping every queued message
     * first makes repeated calls collapse into a single open after the last delay.
     */
    public final void scheduleOpen(long delay) { if (!active || !visible || handler == null) { return; } handler.removeCallbacksAndMessages(null); handler.postDelayed(new PreviewOpenTask(this, 2), delay); }
    /**
     * Picks an exact 1280x720 size first, then an exact 1920x1080, and otherwise scores every
     * size; a null or empty list falls through to a constructed 1280x720.
     */
    public final Camera.Size chooseSize(List<Camera.Size> sizes) {
        if (sizes != null && !sizes.isEmpty()) {
            Camera.Size best = null; // HD
            for (Camera.Size size : sizes) if (size.width == 1280 && size.height == 720) {
                best = size;
                break;
            }
            if (best != null) {
                return best;
            }
            best = null; // FullHD
            for (Camera.Size size : sizes) if (size.width == 1920 && size.height == 1080) {
                best = size;
                break;
            }
            if (best != null) {
                return best;
            }
            // otherwise the size closest to 16:9 and to the 1280x720 area
            Camera.Size selected = sizes.get(0);
            int bestScore = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                // Zero for an exact 16:9 size; 640x480 gives |5760 - 7680| = 1920.
                int aspect = Math.abs(size.width * 9 - size.height * 16);
                // The area distance from 1280x720 is counted per thousand pixels, so 640x480 adds
                // |307200 - 921600| / 1000 = 614 for a score of 2534, which beats 1280x960 at 3840
                // + 307 = 4147.
                int score = aspect + Math.abs((size.width * size.height - 1280 * 720) / 1000);
                // The strict comparison keeps the earliest size when two scores tie.
                if (score < bestScore) {
                    bestScore = score;
                    selected = size;
                }
            }
            return selected;
        }
        // Camera.Size is an inner class, so it can only be built through an existing camera
        // instance, which must be non-null here.
        return camera.new Size(1280, 720);
    }
    /**
     * Any exception from stopping or releasing is swallowed so that camera is still set to null,
     * letting the next open start from a clean state.
     */
    public final void releaseCamera() { try { if (camera != null) { camera.setPreviewCallbackWithBuffer(null); camera.stopPreview(); camera.release(); } } catch (Throwable ignored) { } camera = null; }

    /**
     * Flags are cleared first so an open task already queued or starting will bail out at its own
     * check. The owner must be the androidx.activity.n_2 type for the observer removal. The mode 0
     * release is posted before quitSafely so it still runs on the camera thread before its looper
     * exits; the handler and thread are then dropped, so later scheduleOpen calls return at once.
     */
    public final void stop() { active = false; visible = false; if (dvrShared) { DvrHudSharedState.detach(); } ((androidx.activity.n_2) lifecycleOwner).G.e(this); /* stop observing the owner's lifecycle */ if (handler != null) { handler.removeCallbacksAndMessages(null); handler.post(new PreviewOpenTask(this, 0)); } if (cameraThread != null) { cameraThread.quitSafely(); cameraThread = null; handler = null; } surfaceTexture = null; session = null; }

    /**
     * Follows the activity: the camera is opened while it is resumed and released (mode 1) while it
     * is paused, and the GL view pauses and resumes with it.
     */
    @Override
    public final void onResume(androidx.lifecycle.o_2 owner) { visible = true; if (session != null) { session.onResume(); } scheduleOpen(0L); }
    /**
     * Clearing visible before queuing the release makes any scheduleOpen a no-op until the next
     * resume, and clearing the queue cancels an open that has not started yet.
     */
    @Override
    public final void onPause(androidx.lifecycle.o_2 owner) { visible = false; if (session != null) { session.onPause(); } if (handler != null) { handler.removeCallbacksAndMessages(null); handler.post(new PreviewOpenTask(this, 1)); } }
}
