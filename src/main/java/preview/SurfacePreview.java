/*
 * Preview implementation that adds nothing to the base but its type.
 */
package preview;

/** Shows the preview in a SurfaceView. */
public final class SurfacePreview extends PreviewImplementation {
    public SurfacePreview(PreviewLayout layout, Object transform) {
        super(layout, transform);
    }
}
