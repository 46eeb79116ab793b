/*
 * Chains two asynchronous steps. Once input has a value, run feeds it to function and links the
 * returned future to this one through a listener. If input fails or is cancelled, this future ends
 * that way and function is never called.
 */
package app.async;

import app.future.CancelableFuture;
import app.model.ModelLocator;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Applies function to the value of input once input is done, and completes with the future that
 * the function returns (CameraX's ChainingListenableFuture). TaskRunnable's default kind passes
 * that future's outcome on.
 */
public final class TransformFuture extends CompleterFuture implements Runnable {
    public final FutureFunction function;
    public CancelableFuture input;

    public TransformFuture(FutureFunction function, CancelableFuture input) {
        this.function = function;
        this.input = input;
    }

    @Override
    public void run() {
        try {
            // Input is expected to be done here, so waiting does not block. Its ExecutionException
            // is unwrapped below so that the completer sees the original cause.
            CancelableFuture output = function.apply(Futures.getUninterruptibly(input));
            output.addListener(new TaskRunnable(output, 22, this), ModelLocator.directExecutor());
        } catch (CancellationException e) {
            cancel(false);
        } catch (ExecutionException e) {
            completer.setException(e.getCause());
        } catch (RuntimeException | Error e) {
            completer.setException(e);
        }
    }
}
