/*
 * Preview implementation with a detached flag and a slot for a pending frame, both unset until
 * assigned.
 */
package preview;

import java.util.concurrent.atomic.AtomicReference;

/** Shows the preview in a TextureView. */
public final class TexturePreview extends PreviewImplementation {
    public boolean detached;
    public AtomicReference pendingFrame;

    public TexturePreview(PreviewLayout layout, Object transform) {
        super(layout, transform);
    }
}
