/*
 * Combines a list of input futures into one future whose value is a list, with one slot per input
 * in input order. The constructor sizes the slot list and a pending counter to the input count,
 * then registers a listener tagged with its index on every input. With no inputs it sets an empty
 * list as the result straight away. Cancelling cancels every input before the combined future, and
 * the untimed get waits on the inputs itself before reading the combined value.
 */
package app.async;

import app.licence.LicenceApi;

import camera.compat.TypedHolder;

import app.base64url.MultiTaskRunnable;
import app.exec.TaskExecutor;
import app.future.CancelableFuture;
import app.model.ModelLocator;
import scripting.Completer;
import scripting.SafeFuture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class CombinedFuture implements CancelableFuture {

    public final SafeFuture       future;
    /**
     * When true, the untimed get stops waiting on further inputs as soon as one of them fails.
     */
    public final boolean          allMustSucceed;
    /**
     * Starts at the number of inputs.
     */
    public final AtomicInteger    remaining;
    public ArrayList              futures;
    public ArrayList              values;
    public Completer              resultFuture;

    public CombinedFuture(ArrayList futures, boolean allMustSucceed, TaskExecutor executor) {
        this.futures = futures;
        // Only capacity is reserved here; the loop below adds one null per input so that a slot
        // can later be written by its index.
        this.values = new ArrayList(futures.size());
        this.allMustSucceed = allMustSucceed;
        this.remaining = new AtomicInteger(futures.size());
        this.future = LicenceApi.evaluate(new TypedHolder(16, this));
        MultiTaskRunnable cleanup =
            new MultiTaskRunnable(25, this);
        addListener(cleanup, ModelLocator.directExecutor());
        // With no inputs no listener will ever run, so the result is set here as an empty list;
        // resultFuture must already be non-null at this point.
        if (this.futures.isEmpty()) {
            this.resultFuture.set(new ArrayList(this.values));
            return;
        }
        for (int i = 0; i < this.futures.size(); i++) {
            this.values.add(null);
        }
        List inputList = this.futures;
        for (int i = 0; i < inputList.size(); i++) {
            CancelableFuture input = (CancelableFuture) inputList.get(i);
            // Each listener carries its input's index i, so input 2 always maps to slot 2 whatever
            // order the inputs finish in.
            com.garvitro.monoeye.MultiTaskRunnable listener =
                new com.garvitro.monoeye.MultiTaskRunnable(this, i, input, 2);
            input.addListener(listener, executor);
        }
    }

    @Override
    public final void addListener(Runnable runnable, Executor executor) {
        this.future.delegate.addListener(runnable, executor);
    }

    @Override
    public final boolean cancel(boolean interrupt) {
        // Inputs are cancelled first with the same interrupt flag, then the combined future; the
        // return value reflects only the combined future.
        ArrayList list = this.futures;
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((CancelableFuture) it.next()).cancel(interrupt);
            }
        }
        return this.future.cancel(interrupt);
    }

    // Waits for the inputs first; stops early on a failure when all must succeed.
    @Override
    public final Object get() throws InterruptedException, ExecutionException {
        ArrayList inputs = this.futures;
        if (inputs != null && !isDone()) {
            Iterator it = inputs.iterator();
            outer:
            while (it.hasNext()) {
                CancelableFuture cf = (CancelableFuture) it.next();
                // Errors and interrupts propagate. Any other failure ends the wait on this input,
                // because the input is then done, and when all must succeed it also skips waiting
                // on the remaining inputs.
                while (!cf.isDone()) {
                    try {
                        cf.get();
                    } catch (Error e) {
                        throw e;
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (Throwable th) {
                        if (this.allMustSucceed) break outer;
                    }
                }
            }
        }
        return (List) this.future.delegate.get();
    }

    @Override
    public final Object get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Unlike the untimed get, this does not wait on the inputs one by one; the timeout applies
        // only to the combined future.
        return (List) this.future.delegate.get(timeout, unit);
    }

    @Override
    public final boolean isCancelled() {
        return this.future.isCancelled();
    }

    @Override
    public final boolean isDone() {
        return this.future.delegate.isDone();
    }

}
