/*
 * Holds a request's camera, plus the listener for its info and the executor that listener runs on.
 */
package surface;

import androidx.camera.core.impl.z_2;

import java.util.concurrent.Executor;

import listeners.RequestListener;

/** A camera's request for a surface (CameraX's SurfaceRequest). */
public final class SurfaceRequestData {
    public z_2 camera;
    public Executor infoExecutor;
    public RequestListener infoListener;

    /**
     * Replaces any earlier listener and executor; both are stored as given.
     */
    public void setInfoListener(Executor executor, RequestListener listener) {
        infoExecutor = executor;
        infoListener = listener;
    }
}
