/*
 * Holds a session's lock, its held surfaces, a close tracker and the registry it belongs to;
 * everything but the lock starts null.
 */
package session;

import java.util.List;

/** A capture session that holds its surfaces until closed (CameraX's SynchronizedCaptureSession). */
public final class SyncSession {
    public final Object lock = new Object();
    public List heldSurfaces;
    public CloseTracker closeTracker;
    public SessionRegistry registry;

    /** Tracks the close of a session. */
    public interface CloseTracker {
        void release();
    }
}
