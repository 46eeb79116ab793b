/*
 * Runs a wrapped task for a thread that waits on a CountDownLatch. Anything the task throws is
 * stored in the shared AtomicReference instead of escaping, and the latch is counted down whether
 * the task finished or failed, so the waiting thread can then read the holder to learn the
 * outcome.
 */
package com.garvitro.monoeye;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class CountdownRunnable implements Runnable {

    public final int mode;
    public final Runnable task;
    public final AtomicReference errorHolder;
    public final CountDownLatch latch;

    public CountdownRunnable(Runnable task, AtomicReference errorHolder, CountDownLatch latch, int mode) {
        this.mode = mode;
        this.task = task;
        this.errorHolder = errorHolder;
        this.latch = latch;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    this.task.run();
                } catch (Throwable e) {
                    this.errorHolder.set(e);
                } finally {
                    // Counting down in finally releases the waiter even after a failure; without
                    // it, await() would stay blocked.
                    latch.countDown();
                }
                break;
            default:
                try {
                    this.task.run();
                } catch (Throwable e) {
                    this.errorHolder.set(e);
                } finally {
                    latch.countDown();
                }
                break;
        }
    }
}
