/*
 * A Runnable with an atomic reference slot, null at first, that threads can set or clear without
 * locking.
 */
package app.executor;

import java.util.concurrent.atomic.AtomicReference;

/** A task posted to a handler that a cancel may take back (CameraX's HandlerScheduledFuture). */
public abstract class CancelableTask implements Runnable {
    public final AtomicReference callbackRef = new AtomicReference();
}
