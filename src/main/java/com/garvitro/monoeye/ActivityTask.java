/*
 * Runnable posted to the activity's UI thread whose action is fixed by the constructor used. The
 * int form hides the message while voice is active. The single-argument form may start speech
 * recognition. The String form switches voice off and hides the message.
 */
package com.garvitro.monoeye;

import android.content.Intent;
import android.os.Build;

import com.garvitro.monoeye.licence.LicenceManager;

/** Задачи активити для UI-потока; вид задачи задаёт выбранный конструктор. */
public final class ActivityTask implements Runnable {
    /**
     * Holds 0, 1 or 2; run() treats any value other than 0 and 1 like 2.
     */
    public final int kind;
    public final ActivityCallbacks entry;

    public ActivityTask(ActivityCallbacks cb, int code) {
        kind = 0;
        entry = cb;
    }

    public ActivityTask(ActivityCallbacks cb) {
        kind = 1;
        entry = cb;
    }

    public ActivityTask(ActivityCallbacks cb, String state) {
        kind = 2;
        entry = cb;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            if (entry.activity.voiceActive) {
                entry.activity.hideMessage();
            }
            return;
        case 1: {
            MainActivity activity = entry.activity;
            VoiceSetup.prepare(activity);
            // Nothing starts unless voice is on and ScreencastService.RUNNING is false; a failed
            // licence check stops VoskAsrService instead.
            if (activity.voiceActive && !ScreencastService.RUNNING.get()) {
                MicSource source = activity.settings.micSource;
                if (!LicenceManager.get().isMonoEyePermitted(activity)) {
                    VoskAsrService.stop(activity, false);
                } else {
                    // CANCELLED is reset before the start intent is sent; a null micSource falls
                    // back to BLUETOOTH and is passed as its enum name.
                    VoskAsrService.CANCELLED.set(false);
                    Intent intent = new Intent(activity, VoskAsrService.class).setAction("start");
                    intent.putExtra("micSource", (source == null ? MicSource.BLUETOOTH : source).name());
                    if (Build.VERSION.SDK_INT >= 26) {
                        PlatformCompat.startForegroundCompat(activity, intent);
                    } else {
                        activity.startService(intent);
                    }
                }
            }
            return;
        }
        default:
            entry.activity.voiceActive = false;
            entry.activity.hideMessage();
            return;
        }
    }
}
