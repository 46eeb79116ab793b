/*
 * Handed to a Resolver so the work can finish the future. set and setException pass straight to
 * the future's delegate, so future must be assigned first.
 */
package scripting;

/** Completes the future of LicenceApi.evaluate (CallbackToFutureAdapter.Completer). */
public final class Completer {
    /** Completed when the future is cancelled. */
    public ResolvableFuture cancellationFuture;
    public SafeFuture future;
    public Object tag;

    /**
     * Returns false when the future is already done, so the first completion wins.
     */
    public boolean set(Object value) {
        return future.delegate.set(value);
    }

    public boolean setException(Throwable t) {
        return future.delegate.setException(t);
    }
}
