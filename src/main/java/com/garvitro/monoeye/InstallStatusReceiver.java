/*
 * Receives PackageInstaller status broadcasts and hands the outcome to a thread waiting on
 * doneLatch. Failures store a message in statusRef before counting the latch down, so a woken
 * waiter can read it. When the installer asks for user confirmation, the confirmation Intent is
 * launched on the UI thread through a TaskRunnable and the latch is left alone. Kind 0 and other
 * kinds share the logic and differ only in log tag, TaskRunnable id (6 or 18), and kind 0 also
 * reporting success through AppUpdate.reportStatus with the payload callback.
 */
package com.garvitro.monoeye;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import app.async.TaskRunnable;
import app.font.AppUpdate;

public final class InstallStatusReceiver extends BroadcastReceiver {
    public final int kind;  // 0 = AppUpdate, otherwise YandexMusic
    public final Activity activity;
    public final Object payload;
    public final AtomicReference statusRef;
    public final CountDownLatch doneLatch;

    /**
     * statusRef and doneLatch are owned by the caller that waits; this receiver only writes the
     * status and counts down.
     */
    public InstallStatusReceiver(final Activity activity, final Object payload, final AtomicReference statusRef, final CountDownLatch doneLatch, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.statusRef = statusRef;
        this.doneLatch = doneLatch;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        switch (kind) {
            case 0: {
                // A null intent returns without counting down, so it never releases the waiter.
                if (intent == null) return;
                // A missing status extra defaults to STATUS_FAILURE and so ends in the failure
                // branch.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Log.i("AppUpdate", "install status=" + status + " msg=" + message);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // On API 33+ the Intent extra is read through ParcelExtras; older versions use
                    // the untyped getParcelableExtra.
                    Intent conf = Build.VERSION.SDK_INT >= 33
                            ? (Intent) app.ble.ParcelExtras.getIntentExtra(intent)
                            : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (conf != null) {
                        // NEW_TASK lets the confirmation screen start in its own task.
                        conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.runOnUiThread(new TaskRunnable(this, conf, 6, false));
                    } else {
                        // Without a confirmation Intent the install cannot go on, so a status text
                        // is stored and the waiter released.
                        statusRef.set("нет экрана подтверждения");
                        doneLatch.countDown();
                    }
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    AppUpdate.reportStatus(activity, (StringCallback) payload, "установлено — перезапуск…");
                    doneLatch.countDown();
                } else {
                    // A null or empty installer message is replaced by text built from the numeric
                    // status with Concat.prefixed.
                    statusRef.set(message == null || message.isEmpty() ? text.Concat.prefixed(status, "status ") : message);
                    doneLatch.countDown();
                }
                return;
            }
            default: {
                if (intent == null) return;
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Log.i("YandexMusic", "install status=" + status + " msg=" + message);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent conf = Build.VERSION.SDK_INT >= 33
                            ? (Intent) app.ble.ParcelExtras.getIntentExtra(intent)
                            : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (conf != null) {
                        conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ((MainActivity) this.activity).runOnUiThread(new TaskRunnable(this, conf, 18, false));
                    } else {
                        statusRef.set("нет экрана подтверждения");
                        doneLatch.countDown();
                    }
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    // Success only releases the waiter; statusRef is left untouched.
                    doneLatch.countDown();
                } else {
                    statusRef.set(message == null || message.isEmpty() ? text.Concat.prefixed(status, "status ") : message);
                    doneLatch.countDown();
                }
            }
        }
    }
}
