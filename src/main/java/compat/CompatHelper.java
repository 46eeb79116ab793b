package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Calls of APIs newer than the app's lowest API level.
 */
public final class CompatHelper {

    public static int abandonAudioFocusRequest(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request);
    }

    /**
     * The alarm track asks for low latency, so a beep sounds as soon as it is written (API 26).
     */
    public static AudioTrack.Builder configureTrackBuilder(AudioTrack.Builder builder) {
        return builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }

    /** DVR: a background start of a service that then calls startForeground (API 26+). */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /** DVR: the notification channel of the recording service (API 26+). */
    public static NotificationChannel createChannel() {
        return new NotificationChannel("monoeye_dvr", "MonoEYE DVR", NotificationManager.IMPORTANCE_LOW);
    }

    /** DVR: the ongoing recording notice shows no badge (API 26+). */
    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /** DVR: a notification builder on the DVR channel (API 26+). */
    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, "monoeye_dvr");
    }
}
