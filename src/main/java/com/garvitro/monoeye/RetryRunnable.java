/*
 * Runnable with two modes, used by StockTripRecorder for bind retries and for ending its debounce
 * period.
 */
package com.garvitro.monoeye;

/** Kind 0 retries the record service bind a limited number of times; other kinds clear the debounce flag. */
public final class RetryRunnable implements Runnable {
    public final int kind;
    public final StockTripRecorder tripRecorder;

    public RetryRunnable(StockTripRecorder tripRecorder, int kind) {
        this.kind = kind;
        this.tripRecorder = tripRecorder;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Each run needs observing and an active recording, otherwise it ends the chain. It
            // rebinds, then reposts after 800 ms while retryCount is above 0, decrementing it each
            // time. With a budget of 5 the task runs six times in a row while the conditions hold.
            case 0: {
                StockTripRecorder rec = tripRecorder;
                if (!rec.observing || !rec.isRecordingActive()) return;
                rec.bindRecordService();
                int remaining = rec.retryCount;
                if (remaining > 0) {
                    remaining--;
                    rec.retryCount = remaining;
                    rec.handler.postDelayed(this, 800L);
                }
                return;
            }
            default:
                tripRecorder.debouncing = false;
                return;
        }
    }
}
