/*
 * Immutable holder of one Handler, given to the camera device and session wrappers when they are
 * built.
 */
package camera.compat;

import android.os.Handler;

/** The handler that camera2 callbacks run on before API 28. */
public final class HandlerWrapper {
    public final Handler handler;

    public HandlerWrapper(Handler handler) {
        this.handler = handler;
    }
}
