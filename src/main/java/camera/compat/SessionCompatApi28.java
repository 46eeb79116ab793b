/*
 * Subclass of SessionWrapper that passes a capture session and its HandlerWrapper straight to the
 * parent constructor and adds nothing else.
 */
package camera.compat;

import android.hardware.camera2.CameraCaptureSession;

import app.base64url.SessionWrapper;

/** A capture session from API 28, which needs no handler. */
public final class SessionCompatApi28 extends SessionWrapper {
    public SessionCompatApi28(CameraCaptureSession session, HandlerWrapper handler) {
        super(session, handler);
    }
}
