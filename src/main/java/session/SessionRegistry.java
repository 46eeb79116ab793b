/*
 * Keeps closing sessions in insertion order under a lock.
 */
package session;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/** The capture sessions of a camera (CameraX's CaptureSessionRepository). */
public final class SessionRegistry {
    public final Object lock = new Object();
    public final LinkedHashSet closingSessions = new LinkedHashSet();

    public ArrayList getSessions() {
        synchronized (lock) {
            // Returns a copy made under the lock, so callers can iterate it while others change
            // the set.
            return new ArrayList(closingSessions);
        }
    }
}
