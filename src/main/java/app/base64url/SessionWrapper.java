/*
 * Pairs a camera capture session with the HandlerWrapper that its callbacks use. Both are fixed at
 * construction, so the two always travel together.
 */
package app.base64url;

import android.hardware.camera2.CameraCaptureSession;

import camera.compat.HandlerWrapper;

/** A capture session with the handler of its callbacks (CameraX's CameraCaptureSessionCompatBaseImpl). */
public class SessionWrapper {
    public final CameraCaptureSession session;
    public final HandlerWrapper handler;

    public SessionWrapper(CameraCaptureSession session, HandlerWrapper handler) {
        this.session = session;
        this.handler = handler;
    }
}
