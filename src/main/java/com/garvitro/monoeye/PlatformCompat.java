/*
 * Thin static wrappers over Android calls from newer API levels: notification channels and
 * builders, starting foreground services, registering non-exported receivers, and TextView
 * auto-sizing and font variation. None of them checks the API level, so callers must already be on
 * a version that supports each call.
 */
package com.garvitro.monoeye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.widget.TextView;

public abstract class PlatformCompat {
    /**
     * Uses the "monoeye_asr" channel id, which asrChannel creates; the channel must exist before a
     * notification built here is posted.
     */
    public static Notification.Builder createAsrNotification(VoskAsrService ctx) {
        return new Notification.Builder(ctx, "monoeye_asr");
    }

    public static NotificationChannel screencastChannel() {
        return new NotificationChannel("monoeye_screencast", "MonoEYE Screencast", NotificationManager.IMPORTANCE_LOW);
    }

    public static void startForegroundCompat(Context ctx, Intent intent) {
        ctx.startForegroundService(intent);
    }

    public static void registerReceiverCompat(Context context,
                                              InstallStatusReceiver receiver,
                                              IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver.
        context.registerReceiver(receiver, filter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    public static void setAutoSizeUniform(
            final TextView tv,
            final int minSize,
            final int maxSize,
            final int granularity) {
        // Sizes and granularity are in pixels, not sp.
        tv.setAutoSizeTextTypeUniformWithConfiguration(
                minSize, maxSize, granularity,
                TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariation(final TextView tv, final String variation) {
        tv.setFontVariationSettings(variation);
    }

    public static void setAutoSizePresets(final TextView tv, final int[] presetSizes) {
        tv.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, TypedValue.COMPLEX_UNIT_PX);
    }

    public static NotificationChannel asrChannel() {
        return new NotificationChannel("monoeye_asr", "MonoEYE Jarvis", NotificationManager.IMPORTANCE_LOW);
    }
}
