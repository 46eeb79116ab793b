/*
 * Reacts when the system stops the MediaProjection by logging it and posting a TaskRunnable to the
 * ScreencastService handler, so the stop is handled on that handler's thread instead of in the
 * callback.
 */
package com.garvitro.monoeye;

import android.media.projection.MediaProjection;
import android.util.Log;

import app.async.TaskRunnable;

/** Logs projection lifecycle. */
public final class ProjectionCallback extends MediaProjection.Callback {
    public final ScreencastService service;

    public ProjectionCallback(ScreencastService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onStop() {
        Log.i("ScreencastService", "MediaProjection stopped by system");
        service.handler.post(new TaskRunnable(service, "projection stopped", 15, false));
    }
}
