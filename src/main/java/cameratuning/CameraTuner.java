/*
 * Static helpers that change a Camera.Parameters object in place and never call setParameters
 * themselves. The caller must apply the object afterwards for any change to reach the camera. Each
 * setting first reads the camera's supported list, so an unsupported option is skipped rather than
 * set.
 */
package cameratuning;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera1 parameter settings shared by the HUD preview and the DVR, applied before the single
 * setParameters call. Each setting is made only where the camera lists it as supported.
 */
public final class CameraTuner {

    /**
     * A private constructor keeps the class static-only.
     */
    private CameraTuner() {
    }

    /** Continuous video focus and the fastest frame-rate range up to 30 fps. */
    public static void applyBase(Camera.Parameters params) {
        List<String> focusModes = params.getSupportedFocusModes();
        // A null list leaves the focus mode as it was.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges != null) {
            int[] best = null;
            for (int[] range : ranges) {
                // Values are frames per second times 1000. This keeps the range with the highest
                // maximum not over 30000, and the first one listed on a tie. For example,
                // (15000,15000), (7000,30000) and (30000,60000) picks (7000,30000).
                if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] <= 30000
                        && (best == null || range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] > best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])) {
                    best = range;
                }
            }
            // When no range is at or under 30 fps, the preview rate is left as it was.
            if (best != null) {
                params.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
        }
    }

    /** Automatic antibanding and video stabilisation, for a steadier picture on the move. */
    public static void applyExtras(Camera.Parameters params) {
        List<String> antibanding = params.getSupportedAntibanding();
        if (antibanding != null && antibanding.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        }
        // Stabilisation is turned on only when the camera reports support for it; otherwise it is
        // left as it was.
        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(true);
        }
    }
}
