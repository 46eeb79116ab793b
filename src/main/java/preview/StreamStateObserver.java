/*
 * Observer that ties a camera info and stream state to one preview implementation. Each value it
 * receives replaces cameraState, and errors are dropped.
 */
package preview;

import androidx.camera.core.impl.h0_2;
import androidx.camera.core.impl.x_2;

/** Follows a camera's state for the preview stream (CameraX's PreviewStreamStateObserver). */
public final class StreamStateObserver implements h0_2 {
    public final x_2 cameraInfo;
    public final Object streamStateData;
    public final PreviewImplementation implementation;
    public Object cameraState;

    public StreamStateObserver(x_2 cameraInfo, Object streamStateData, PreviewImplementation implementation) {
        this.cameraInfo = cameraInfo;
        this.streamStateData = streamStateData;
        this.implementation = implementation;
    }

    @Override
    public void o(Object value) {
        // Keeps only the latest value; earlier ones are overwritten, not queued.
        cameraState = value;
    }

    @Override
    public void e(Throwable error) {
    }
}
