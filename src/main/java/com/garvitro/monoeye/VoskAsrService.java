/*
 * Runs one speech-capture session at a time as a foreground service. A start intent must pass
 * licence, screencast and record-permission checks; it then parses the requested mic source,
 * claims the static LISTENING flag and posts the capture work to a private HandlerThread.
 * connectMicrophone, headsetMicrophone and createRecognizer set up audio routing and the
 * recognizer, publishState broadcasts partial and final text, and finishSession tears the session
 * down once. A stop intent, sent by the static stop helper, clears LISTENING and stops the
 * recorder held in the field. Threads share state through the static atomic flags and the public
 * fields.
 */
package com.garvitro.monoeye;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.garvitro.monoeye.licence.LicenceManager;
import com.sun.jna.Pointer;

import compat.ForegroundCompat;
import vosk.VoskRecognizer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.vosk.LibVosk;
import org.vosk.Model;

/**
 * Foreground microphone service that captures audio for Vosk speech recognition
 * and broadcasts the recognition status.
 */
public final class VoskAsrService extends Service {

    /**
     * Action that stop() puts on its intent; onStartCommand treats it as a stop request, not a
     * start.
     */
    public static final String ACTION_STOP = "stop";
    /**
     * Extra holding a MicSource constant name; a missing or unrecognised name leaves BLUETOOTH.
     */
    public static final String EXTRA_MIC_SOURCE = "micSource";
    public static final String EXTRA_CANCEL = "cancel";
    /**
     * Action of the status broadcast built by publishState.
     */
    public static final String STATUS = "com.monoeye.app.VOSK_ASR_STATUS";

    /**
     * Sample rate in Hz, passed to both recognizer constructors.
     */
    private static final int SAMPLE_RATE = 16_000;

    /** True while a listen session is running. */
    public static final AtomicBoolean LISTENING = new AtomicBoolean();
    /** Set when the session is stopped as cancelled. */
    public static final AtomicBoolean CANCELLED = new AtomicBoolean();

    /** Guards the session teardown so it runs only once. */
    public final AtomicBoolean sessionFinished = new AtomicBoolean();

    /** Worker thread that runs the capture loop. */
    public HandlerThread workerThread;
    /**
     * Handler on workerThread's looper, created in onCreate so onStartCommand can post to it.
     */
    public Handler workerHandler;
    /**
     * Recorder of the current session; every reader copies it to a local first because
     * finishSession can null it from the worker thread.
     */
    public AudioRecord audioRecord;
    public VoskRecognizer recognizer;
    public AudioManager audioManager;
    /**
     * True only after the pre-S SCO path of connectMicrophone ran; releaseAudioRoute uses it to
     * decide whether to undo SCO and restore the mode.
     */
    public boolean scoStarted;
    /**
     * Overwritten on every start request before the session is claimed.
     */
    public MicSource micSource = MicSource.BLUETOOTH;
    /**
     * Mode read just before switching to MODE_IN_COMMUNICATION, written back by releaseAudioRoute.
     */
    public int savedAudioMode = AudioManager.MODE_NORMAL;

    /** Bluetooth communication device we pinned via {@link AudioManager#setCommunicationDevice}. */
    public AudioDeviceInfo communicationDevice;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so the channel is registered before any
        // foreground notification can reference it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(PlatformCompat.asrChannel());
            }
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A single worker thread, so posted tasks run one after another, off the main thread.
        workerThread = new HandlerThread("monoeye-vosk-asr");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public final void onDestroy() {
        // Clearing the flag before stopping the recorder lets the capture work see that the
        // session is over.
        LISTENING.set(false);
        AudioRecord record = audioRecord;
        if (record != null) {
            try {
                record.stop();
            } catch (Throwable ignored) {
            }
        }
        if (workerThread != null) {
            // quitSafely lets messages that are already due finish before the looper exits.
            workerThread.quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            if (intent.getBooleanExtra(EXTRA_CANCEL, false)) {
                // Only set here; finishSession is what clears it again.
                CANCELLED.set(true);
            }
            // With no session listening (it already ended and stopped the service), this request
            // created the service: it stops itself again.
            if (!LISTENING.getAndSet(false)) {
                stopSelf();
            }
            // Stopping the recorder from this thread ends capture without waiting for the worker
            // to notice the cleared flag.
            AudioRecord record = audioRecord;
            if (record != null) {
                try {
                    record.stop();
                } catch (Throwable ignored) {
                }
            }
            return START_NOT_STICKY;
        }
        // A null intent carries no mic source, so nothing is started.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // Never open the mic without a valid licence.
        if (!LicenceManager.get().isMonoEyePermitted(this)) {
            LISTENING.set(false);
            AudioRecord record = audioRecord;
            if (record != null) {
                try {
                    record.stop();
                } catch (Throwable ignored) {
                }
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        // No listening while a screencast is running.
        if (ScreencastService.RUNNING.get()) {
            // Reports a non-listening, non-final state with an error text so receivers learn why;
            // no session began, so nothing else needs undoing.
            publishState("", "", false, false, false,
                    "недоступно во время screencast");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            publishState("", "", false, false, false, "нет доступа к микрофону");
            stopSelf();
            return START_NOT_STICKY;
        }

        // For example, an unrecognised name makes valueOf throw IllegalArgumentException, and
        // parsed stays BLUETOOTH.
        String mic = intent.getStringExtra(EXTRA_MIC_SOURCE);
        MicSource parsed = MicSource.BLUETOOTH;
        if (mic != null) {
            try {
                parsed = MicSource.valueOf(mic);
            } catch (IllegalArgumentException ignored) {
            }
        }
        micSource = parsed;
        // Reset before claiming LISTENING so that the coming session's finishSession runs its
        // teardown.
        sessionFinished.set(false);
        // If a session is already listening, compareAndSet fails and the request only changes
        // micSource; no second capture is posted.
        if (LISTENING.compareAndSet(false, true)) {
            // Go foreground before the capture starts.
            Notification notification =
                    (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                            ? PlatformCompat.createAsrNotification(this)
                            : new Notification.Builder(this))
                            .setContentTitle("MonoEYE Jarvis")
                            .setContentText("Слушаю команду…")
                            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                            .setOngoing(true)
                            .build();
            // From Q the foreground start goes through ForegroundCompat; below it, the plain call
            // with notification id 44.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ForegroundCompat.start(this, notification);
            } else {
                startForeground(44, notification);
            }
            // The capture loop runs on the worker thread, not the main thread.
            workerHandler.post(new app.base64url.MultiTaskRunnable(15, this));
        }
        // START_NOT_STICKY keeps the system from recreating the service on its own after it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /** Asks the service to stop the current session, optionally as cancelled. */
    public static void stop(Context context, boolean cancel) {
        // Set before sending the intent so the flag is visible even before the service handles it;
        // if no service is running, the intent creates one, which then stops itself.
        CANCELLED.set(cancel);
        context.startService(new Intent(context, VoskAsrService.class)
                .setAction(ACTION_STOP)
                .putExtra(EXTRA_CANCEL, cancel));
    }

    /** Creates a recognizer restricted to the command grammar, falling back to a free-form one. */
    public final VoskRecognizer createRecognizer(Model model) throws IOException {
        // The grammar-restricted recognizer is tried first; an IOException from a null pointer
        // falls back to a free-form recognizer, and a second null pointer throws to the caller.
        try {
            String grammar = (String) HandlerTaskHolder.getInstance(this).grammar;
            Pointer pointer = LibVosk.vosk_recognizer_new_grm(model.G, SAMPLE_RATE, grammar);
            VoskRecognizer recognizer = new VoskRecognizer(pointer);
            if (pointer == null) {
                throw new IOException("Failed to create a recognizer");
            }
            return recognizer;
        } catch (IOException ignored) {
            Pointer pointer = LibVosk.vosk_recognizer_new(model, SAMPLE_RATE);
            VoskRecognizer recognizer = new VoskRecognizer(pointer);
            if (pointer == null) {
                throw new IOException("Failed to create a recognizer");
            }
            return recognizer;
        }
    }

    /** Pins the audio mode / communication device for the requested mic. Throws if it can't. */
    public static void connectMicrophone(VoskAsrService service) {
        // A non-Bluetooth source drops any route left by an earlier session and records with
        // default routing.
        if (service.micSource != MicSource.BLUETOOTH) {
            service.releaseAudioRoute();
            return;
        }
        AudioManager am = service.audioManager;
        // Callers get an IllegalStateException whose message is shown as the error text.
        if (am == null || !am.isBluetoothScoAvailableOffCall()) {
            throw new IllegalStateException("Bluetooth-гарнитура недоступна");
        }
        // From S, the first available SCO communication device that the manager accepts is pinned;
        // the loop stops at the first success.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            AudioDeviceInfo target = null;
            for (AudioDeviceInfo device : am.getAvailableCommunicationDevices()) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        && am.setCommunicationDevice(device)) {
                    target = device;
                    break;
                }
            }
            if (target == null) {
                throw new IllegalStateException("Bluetooth-гарнитура не подключена");
            }
            service.communicationDevice = target;
            return;
        }
        service.savedAudioMode = am.getMode();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
        // Set before waiting so that releaseAudioRoute still undoes SCO if the link never comes up
        // and this method throws.
        service.scoStarted = true;
        // Wait briefly for the SCO link; bounded so it can't hang.
        long deadline = android.os.SystemClock.uptimeMillis() + 1500;
        while (!am.isBluetoothScoOn() && android.os.SystemClock.uptimeMillis() < deadline) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException ignored) {
                break;
            }
        }
        if (!am.isBluetoothScoOn()) {
            throw new IllegalStateException("Bluetooth-гарнитура не подключена");
        }
    }

    /**
     * The microphone of the pinned headset: the communication device is its output side, which a
     * recorder refuses, so the input of the same type and address is looked up.
     */
    public final AudioDeviceInfo headsetMicrophone() {
        // Looks for an input with the same type and address; with no match, or with no device
        // pinned, it returns communicationDevice itself, which is null when nothing was pinned.
        if (communicationDevice != null) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (device.getType() == communicationDevice.getType()
                        && device.getAddress().equals(communicationDevice.getAddress())) {
                    return device;
                }
            }
        }
        return communicationDevice;
    }

    /**
     * Undoes whichever routing path connectMicrophone took; the fields are reset afterwards, so a
     * repeated call does nothing.
     */
    public final void releaseAudioRoute() {
        AudioManager am = audioManager;
        if (am == null) {
            return;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && communicationDevice != null) {
                am.clearCommunicationDevice();
                communicationDevice = null;
            }
            if (scoStarted) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
                am.setMode(savedAudioMode);
                scoStarted = false;
            }
        } catch (Throwable ignored) {
        }
    }

    public final void finishSession() {
        // Both flags are cleared before the guard, so every call resets them even when teardown
        // has already run.
        LISTENING.set(false);
        CANCELLED.set(false);
        // Only the first call after sessionFinished is reset does the teardown; later calls return
        // here.
        if (!sessionFinished.compareAndSet(false, true)) {
            return;
        }
        AudioRecord record = audioRecord;
        if (record != null) {
            try {
                record.stop();
            } catch (Throwable ignored) {
            }
            // The recorder is released after stopping, and the field is nulled so that onDestroy
            // and stop requests skip it.
            record.release();
            audioRecord = null;
        }
        VoskRecognizer current = recognizer;
        if (current != null) {
            current.close();
            recognizer = null;
        }
        releaseAudioRoute();
        // Removes the notification, then ends the service.
        stopForeground(true);
        stopSelf();
    }

    public final void publishState(String partial, String result, boolean listening, boolean sessionEnd,
                                      boolean cancelled, String error) {
        // setPackage limits delivery to receivers inside this app.
        Intent intent = new Intent(STATUS).setPackage(getPackageName());
        intent.putExtra("partial", partial);
        intent.putExtra("final", result);
        intent.putExtra("listening", listening);
        intent.putExtra("sessionEnd", sessionEnd);
        intent.putExtra("cancelled", cancelled);
        // The error extra is added only when non-null, so receivers can test for its presence.
        if (error != null) {
            intent.putExtra("error", error);
        }
        sendBroadcast(intent);
    }
}
