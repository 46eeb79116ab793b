/*
 * Application object that evaluates the licence decision once during startup and queues the
 * licence-check runnable on the main looper.
 */
package com.garvitro.monoeye;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.garvitro.monoeye.licence.LicenceManager;

import app.base64url.MultiTaskRunnable;

public final class MonoEyeApplication extends Application {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean licensed;

    public final MultiTaskRunnable licenceCheck = new MultiTaskRunnable(10, this);

    @Override public final void onCreate() {
        super.onCreate();
        // The decision is read synchronously before the check is posted, so licensed holds the
        // startup result when onCreate returns.
        licensed = LicenceManager.get().decision(this).permitsMonoEye();
        handler.post(licenceCheck);
    }
}
