/*
 * Extends Future<Object> with addListener, which pairs each Runnable with the Executor it is to be
 * run on.
 */
package app.future;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/** A future that runs listeners once it is done (Guava's ListenableFuture). */
public interface CancelableFuture extends Future<Object> {
    void addListener(Runnable listener, Executor executor);
}
