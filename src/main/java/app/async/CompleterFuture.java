package app.async;

import app.future.CancelableFuture;
import app.licence.LicenceApi;
import camera.compat.TypedHolder;
import scripting.ScriptContext;
import scripting.ScriptRuntime;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A future whose result is set through its completer (CameraX's FutureChain). */
public class CompleterFuture implements CancelableFuture {
    public ScriptContext completer;
    public final ScriptRuntime delegate = LicenceApi.evaluate(new TypedHolder(14, this));

    @Override
    public void addListener(Runnable listener, Executor executor) {
        delegate.addListener(listener, executor);
    }

    @Override
    public boolean cancel(boolean mayInterrupt) {
        return delegate.cancel(mayInterrupt);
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
        return delegate.get();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.get(timeout, unit);
    }
}
