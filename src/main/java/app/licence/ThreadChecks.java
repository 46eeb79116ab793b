/*
 * Compares the calling thread's Looper with the main Looper; checkMainThread turns a mismatch into
 * an IllegalStateException.
 */
package app.licence;

import android.os.Looper;

/**
 * Main-thread checks (CameraX Threads).
 */
public final class ThreadChecks {
    public static boolean isMainThread() {
        // A thread with no Looper gets null here, which never equals the main Looper, so it counts
        // as off the main thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static void checkMainThread() {
        if (!isMainThread()) throw new IllegalStateException("Not in application's main thread");
    }
}
