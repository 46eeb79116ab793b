/*
 * Wraps a SafeFuture built from this object and forwards cancel and get to it. The result arrives
 * through completer, a public field that stays null until something assigns it.
 */
package app.async;

import app.licence.LicenceApi;
import camera.compat.TypedHolder;
import scripting.Completer;
import scripting.SafeFuture;

import java.util.concurrent.ExecutionException;

/** A future whose result is set through its completer (CameraX's FutureChain). */
public class CompleterFuture {
    public Completer completer;
    /**
     * Runs during construction, before any subclass constructor body, so a subclass's own fields
     * are still null when this object is handed to TypedHolder.
     */
    public final SafeFuture delegate = LicenceApi.evaluate(new TypedHolder(14, this));

    public boolean cancel(boolean mayInterrupt) {
        return delegate.cancel(mayInterrupt);
    }

    public Object get() throws InterruptedException, ExecutionException {
        return delegate.get();
    }
}
