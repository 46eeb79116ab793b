/*
 * Handles the update dialog's positive button. It marks the download as started, reports progress
 * text to the status callback, and starts a background thread named monoeye-apk-download that runs
 * UpdateTask with the manifest and the same callback.
 */
package com.garvitro.monoeye;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

import tasks.UpdateTask;

public final class DownloadClickListener implements DialogInterface.OnClickListener {

    public final AtomicBoolean started;
    public final StringCallback status;
    public final UpdateManifest update;
    public final Activity activity;

    public DownloadClickListener(AtomicBoolean downloadStarted, StringCallback downloadStatus, UpdateManifest manifest, Activity dialogActivity) {
        this.started = downloadStarted;
        this.status = downloadStatus;
        this.update = manifest;
        this.activity = dialogActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Set before the thread starts, so the dismiss handler holding the same AtomicBoolean sees
        // true when the dialog closes after this click.
        this.started.set(true);
        this.status.onResult("скачивание " + this.update.versionName + "…");
        new Thread(new UpdateTask(this.activity, this.update, this.status, 2), "monoeye-apk-download").start();
    }
}
