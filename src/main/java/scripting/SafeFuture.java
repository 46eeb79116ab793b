/*
 * Read-only face of a ResolvableFuture owned by a Completer: every query and wait goes to
 * delegate, and only the completer sets the value. A successful cancel also completes the
 * completer's cancellationFuture with null.
 */
package scripting;

import app.future.CancelableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** The future that LicenceApi.evaluate returns; a cancel reaches the completer's listeners. */
public final class SafeFuture implements CancelableFuture {
    public final ResolvableFuture delegate = new ResolvableFuture();
    public final Completer completer;

    public SafeFuture(Completer completer) {
        this.completer = completer;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        delegate.addListener(listener, executor);
    }

    @Override
    public boolean cancel(boolean mayInterrupt) {
        // CompletableFuture ignores mayInterrupt, and cancel returns false on a future that is
        // already done, so a late cancel leaves cancellationFuture alone.
        boolean cancelled = delegate.cancel(mayInterrupt);
        // cancellationFuture must be set on the completer before a cancel can succeed, or this
        // line throws NullPointerException.
        if (cancelled) completer.cancellationFuture.set(null);
        return cancelled;
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        // A cancelled future makes get throw CancellationException; a value passed to setException
        // comes back wrapped in ExecutionException.
        return delegate.get();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.get(timeout, unit);
    }
}
