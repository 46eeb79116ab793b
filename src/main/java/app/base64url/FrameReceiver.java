package app.base64url;

import android.util.Log;

/**
 * Base of every wheel decoder (also called WheelSession). R8 merged into it the static helpers of
 * other classes: the licence crypto and the logging statics.
 */
public abstract class FrameReceiver {
    // Logging statics (CameraX's Logger).
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /** A trace section label, cut to the 127 characters that Trace allows. */
    public static String traceLabel(String label) {
        return label.length() <= 127 ? label : label.substring(0, 127);
    }
}
