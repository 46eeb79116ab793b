/*
 * Links a CancelableFuture to a Completer by registering a callback, with kind chosen at
 * construction.
 */
package app.async;

import app.future.CancelableFuture;
import app.model.ModelLocator;
import scripting.Completer;
import scripting.Resolver;

/** Attaches a completer to a future; kind 1 passes the future's outcome on, but not a cancel. */
public final class FutureResolver implements Resolver {
    public final CancelableFuture future;
    public final int kind;

    public FutureResolver(CancelableFuture future, int kind) {
        this.future = future;
        this.kind = kind;
    }

    @Override
    public Object attach(Completer completer) {
        // Kind 1 and every other kind take the same branch. The returned string only labels the
        // attachment and embeds the future's own toString.
        switch (kind) {
            case 1:
            default:
                Futures.addCallback(false, future, completer, ModelLocator.directExecutor());
                return "nonCancellationPropagating[" + future + "]";
        }
    }
}
