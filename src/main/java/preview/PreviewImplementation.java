/*
 * Base for the views that show preview frames; it keeps its layout and transform for its whole
 * life.
 */
package preview;

import listeners.RequestListener;
import surface.SurfaceRequestData;

/** The view that shows a preview's frames (CameraX's PreviewViewImplementation). */
public abstract class PreviewImplementation {
    public final PreviewLayout layout;
    public final Object transform;
    public SurfaceRequestData request;

    public PreviewImplementation(PreviewLayout layout, Object transform) {
        this.layout = layout;
        this.transform = transform;
    }

    /**
     * This base only records the request; the listener is not used here.
     */
    public void requestSurface(SurfaceRequestData request, RequestListener listener) {
        this.request = request;
    }
}
