/*
 * onStartCommand runs on the main thread and posts the actual start and stop work to the
 * main-thread handler. In the shown code, the recorder, display and projection fields are touched
 * only from these main-thread tasks and from onDestroy. RUNNING lets stop(Context) skip starting a
 * service only to end it. stopRecording is the one teardown path for the media objects, and
 * onDestroy runs it again whatever happened before.
 */
package com.garvitro.monoeye;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import app.async.TaskRunnable;

/**
 * Foreground service that records the screen into an MP4 file. Action "start" carries the
 * MediaProjection grant ("resultCode", "data"): the service goes to the foreground and
 * MultiTaskRunnable mode 1 starts the recording. Action "stop" ends it as the system's projection
 * stop does (TaskRunnable kind 15). Status goes out as com.monoeye.app.SCREENCAST_STATUS.
 */
public final class ScreencastService extends Service {

    /**
     * Sent only to this app's own package, as sendStatus sets it.
     */
    private static final String ACTION_STATUS = "com.monoeye.app.SCREENCAST_STATUS";
    /**
     * The same id each time, so a new foreground notice replaces the old one instead of stacking.
     */
    private static final int NOTIF_ID = 43;

    /** True from the start request until the service has stopped. */
    public static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /** True while the screen is being recorded. */
    public static volatile boolean streaming;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so stopRecording unregisters the same object it refers to.
     */
    public final ProjectionCallback projectionCallback = new ProjectionCallback(this);
    public MediaProjection projection;
    public MediaRecorder recorder;
    public VirtualDisplay virtualDisplay;
    public File outputFile;
    /**
     * Records that this service turned SCO on, so teardown undoes only routing it set itself.
     */
    public boolean scoStarted;

    /** Asks a running service to stop; does nothing when none runs. */
    public static void stop(Context ctx) {
        // RUNNING is checked first, so a stop never starts a fresh service instance just to end
        // it.
        if (ctx == null || !RUNNING.get()) return;
        ctx.startService(new Intent(ctx, ScreencastService.class).setAction("stop"));
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action other than "start", with "stop" among them, goes to the
        // stop path.
        if (intent != null && "start".equals(intent.getAction())) {
            // Set before the start is posted, so a stop sent in between is not dropped by
            // stop(Context).
            RUNNING.set(true);
            // The projection may only be taken once the service is in the foreground.
            startForegroundWithType();
            // A missing "resultCode" arrives as 0 and a missing "data" as null. MultiTaskRunnable
            // gets both as they are.
            handler.post(new MultiTaskRunnable(this, intent.getIntExtra("resultCode", 0),
                    intent.getParcelableExtra("data"), 1));
        } else {
            handler.post(new TaskRunnable(this, null, 15, false));
        }
        // A service recreated after its process is killed would have no projection grant, so it is
        // not recreated.
        return START_NOT_STICKY;
    }

    private void startForegroundWithType() {
        Notification.Builder builder;
        // Notification channels exist from Android 8.0. Before that, the builder takes no channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists only updates its name and description, so
            // this can run on every start.
            if (nm != null) nm.createNotificationChannel(PlatformCompat.screencastChannel());
            builder = new Notification.Builder(this, "monoeye_screencast");
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setContentTitle("MonoEYE Screencast")
                .setContentText("Recording the screen")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setOngoing(true)
                .build();
        // The typed startForeground exists from Android 10, and a projection service must declare
        // its media projection type there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The microphone type is only allowed with RECORD_AUDIO granted.
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            startForeground(NOTIF_ID, notification, type);
        } else {
            startForeground(NOTIF_ID, notification);
        }
    }

    /** Routes the recording microphone to the Bluetooth headset over SCO. */
    public final void startBtSco() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        // Communication mode is set first, then SCO. stopRecording undoes these steps in reverse
        // order.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
        scoStarted = true;
    }

    /** Releases the recorder, the virtual display, the projection and SCO; safe to call twice. */
    public final void stopRecording() {
        if (recorder != null) {
            // MediaRecorder.stop throws when no valid data was recorded. The error is ignored so
            // that release still runs.
            try { recorder.stop(); } catch (Throwable ignored) {}
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            // Unregistered first, so this stop does not come back as a system stop.
            projection.unregisterCallback(projectionCallback);
            projection.stop();
            projection = null;
        }
        if (scoStarted) {
            // Cleared before the audio calls, so a second teardown skips this block even if one of
            // the calls throws.
            scoStarted = false;
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
                am.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    public final void sendStatus(String path, String error, boolean recording) {
        Intent i = new Intent(ACTION_STATUS);
        // setPackage keeps the broadcast to this app's own receivers.
        i.setPackage(getPackageName());
        i.putExtra("recording", recording);
        i.putExtra("path", path);
        // Path and error are put even when they are null, so receivers read null for a missing
        // value.
        i.putExtra("error", error);
        sendBroadcast(i);
    }

    @Override
    public final void onDestroy() {
        // Teardown runs here as well, so a service destroyed without a stop action still frees the
        // projection and SCO. Both flags are cleared afterwards.
        stopRecording();
        streaming = false;
        RUNNING.set(false);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // A start-only service, so binding gets no interface.
        return null;
    }
}
