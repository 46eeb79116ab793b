/*
 * Holds a session's lock, opener and state, which starts as UNINITIALIZED. finishClose jumps to
 * RELEASED from any state without taking the lock or touching the opener.
 */
package session;

/** A camera capture session and its state (CameraX's CaptureSession). */
public final class SessionController {
    public final Object lock = new Object();
    public Opener opener;
    public State state = State.UNINITIALIZED;

    public void finishClose() {
        state = State.RELEASED;
    }

    public enum State {
        UNINITIALIZED, INITIALIZED, GET_SURFACE, OPENING, OPENED, CLOSED, RELEASING, RELEASED
    }

    /** Opens the session's camera2 session. */
    public interface Opener {
        void stop();
    }
}
