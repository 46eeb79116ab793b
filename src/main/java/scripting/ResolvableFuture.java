/*
 * CompletableFuture with listener and completion methods; whichever of set, setException or cancel
 * comes first decides the result.
 */
package scripting;

import app.future.CancelableFuture;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** A future completed by set or setException (androidx ResolvableFuture). */
public class ResolvableFuture extends CompletableFuture<Object> implements CancelableFuture {
    @Override
    public void addListener(Runnable listener, Executor executor) {
        // The listener runs on the executor after any completion, whether normal, failed or
        // cancelled; the value and error are ignored.
        whenCompleteAsync((value, error) -> listener.run(), executor);
    }

    public boolean set(Object value) {
        return complete(value);
    }

    public boolean setException(Throwable t) {
        return completeExceptionally(t);
    }
}
