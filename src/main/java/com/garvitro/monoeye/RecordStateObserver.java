/*
 * Reacts to content changes on the handler it was built with, and hands the work to
 * StockTripRecorder, whose flags it reads and sets.
 */
package com.garvitro.monoeye;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the stock recorder's state while the DVR runs. When the stock recorder reports that it
 * records, its record service is bound again; further changes within 800 ms are ignored.
 */
public final class RecordStateObserver extends ContentObserver {

    private static final long DEBOUNCE_MS = 800L;

    public final StockTripRecorder tripRecorder;

    public RecordStateObserver(StockTripRecorder tripRecorder, Handler handler) {
        super(handler);
        this.tripRecorder = tripRecorder;
    }

    @Override
    public final void onChange(boolean selfChange) {
        StockTripRecorder rec = tripRecorder;
        // The change is dropped when not observing, when a debounce window is open, or when the
        // stock recorder is not recording.
        if (!rec.observing || rec.debouncing || !rec.isRecordingActive()) return;
        // Set before binding, so a change reported during the bind is dropped as well.
        rec.debouncing = true;
        rec.bindRecordService();
        rec.handler.postDelayed(new RetryRunnable(rec, 1), DEBOUNCE_MS);
    }
}
