/*
 * Static helpers for futures: reading a finished future, building completed or wrapped futures,
 * attaching a success or failure callback, and chaining a transform. A callback or transform is a
 * Runnable registered with addListener on its input, so it runs on the given executor once that
 * input completes. getDone is the step such a listener uses to read the result without blocking.
 */
package app.async;

import app.licence.LicenceApi;

import androidx.camera.core.impl.Q_2;

import app.base64url.MultiTaskRunnable;
import app.exec.TaskExecutor;
import app.future.CancelableFuture;
import app.model.ModelLocator;
import scripting.ResolvableFuture;
import scripting.Completer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class Futures {

    // Throws if the future is not done; otherwise unwraps its value.
    public static Object getDone(CancelableFuture future) throws ExecutionException {
        // The state check gets both the message and the flag; once the future is done, the get
        // below cannot block.
        boolean isDone = future.isDone();
        LicenceApi.checkStateMessage("Future was expected to be done, " + future, isDone);
        return getUninterruptibly(future);
    }

    // Retries get() on interruption and restores the interrupt flag afterwards.
    public static Object getUninterruptibly(Future future) throws ExecutionException {
        boolean interrupted = false;
        // The flag is restored only after the final outcome, because setting it before the retry
        // would make the next get throw InterruptedException again at once.
        while (true) {
            Object value;
            try {
                value = future.get();
            } catch (InterruptedException e) {
                interrupted = true;
                continue;
            } catch (Throwable e) {
                if (interrupted) Thread.currentThread().interrupt();
                throw e;
            }
            if (interrupted) Thread.currentThread().interrupt();
            return value;
        }
    }

    public static ImmediateFuture immediateResult(Object value) {
        // Null results share one constant future instead of allocating a new one.
        return value == null ? ImmediateFuture.NULL_FUTURE : new ImmediateFuture(0, value);
    }

    public static CancelableFuture nonCancellationPropagating(CancelableFuture future) {
        // getClass serves as a null check, throwing NullPointerException for a null future. A done
        // future is returned as is, since a cancel can no longer reach it.
        future.getClass();
        return future.isDone() ? future
            : LicenceApi.evaluate(new FutureResolver(future, 1));
    }

    public static void addCallback(boolean removeFromGcWaitList,
                                   CancelableFuture future,
                                   Completer completer,
                                   TaskExecutor executor) {
        // All three arguments are null-checked before any listener is registered.
        future.getClass();
        completer.getClass();
        executor.getClass();
        Q_2 wrapped = new Q_2(completer, 1);
        // Kind 0 of TaskRunnable delivers the result of future to the wrapped callback on executor
        // once future completes.
        future.addListener(new TaskRunnable(future, 0, wrapped), executor);
        // The remove task is attached only when the completer has a cancellation future; without
        // one the flag has no effect.
        if (removeFromGcWaitList) {
            MultiTaskRunnable removeTask = new MultiTaskRunnable(24, future);
            TaskExecutor callbackExecutor = ModelLocator.directExecutor();
            ResolvableFuture handler = completer.cancellationFuture;
            if (handler != null) handler.addListener(removeTask, callbackExecutor);
        }
    }

    public static TransformFuture transform(CancelableFuture input,
                                FutureFunction function,
                                Executor executor) {
        TransformFuture output = new TransformFuture(function, input);
        // The output is itself the listener, so it runs on executor when input completes; the
        // output is returned before that happens.
        input.addListener(output, executor);
        return output;
    }

}
