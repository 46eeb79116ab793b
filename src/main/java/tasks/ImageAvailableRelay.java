/*
 * Image listener that forwards each notice to another listener, passing its own target in place of
 * the reader it was told about.
 */
package tasks;

import androidx.camera.core.impl.X_2;

/** Image listener chosen by kind; kind 9 tells the listener that target has an image. */
public final class ImageAvailableRelay implements X_2 {
    public final Object target;
    public final int kind;
    public final Object arg;

    public ImageAvailableRelay(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void a(Object imageReader) {
        // Kind 9 and every other kind take the same path, so arg must be an image listener or a
        // ClassCastException follows.
        switch (kind) {
            case 9:
            default:
                ((X_2) arg).a(target);
                return;
        }
    }
}
