/*
 * One instance is built per segment, with firstSegment telling whether it opens a new recording.
 * It writes DvrRecordService statics, so readers see the newest segment's file and the start time
 * of the whole recording.
 */
package com.garvitro.monoeye;

import android.os.SystemClock;

import java.io.File;

import app.base64url.MultiTaskRunnable;

/**
 * The DVR recorder's callback for one segment. It publishes the segment's file in the service's
 * status; the first segment of a recording also restarts the elapsed time, which later segments
 * carry on. A finished segment gets its thumbnail in videoThumb, made on a thread of its own.
 */
public final class RecordListener {

    public final DvrRecordService service;
    public final boolean firstSegment;

    public RecordListener(DvrRecordService service, boolean firstSegment) {
        this.service = service;
        this.firstSegment = firstSegment;
    }

    public final void onStarted(File file) {
        DvrRecordService.outputPath = file.getAbsolutePath();
        if (firstSegment) {
            // elapsedRealtime keeps counting in deep sleep, so the elapsed time stays right while
            // the screen is off.
            DvrRecordService.recordStartMs = SystemClock.elapsedRealtime();
        }
    }

    public final void onFinished(File file) {
        // The thumbnail is made off the caller's thread so the recorder is not held up. Only the
        // file's path is passed on.
        new Thread(new MultiTaskRunnable(14, file.getAbsolutePath()), "dvr_thumbnail").start();
    }
}
