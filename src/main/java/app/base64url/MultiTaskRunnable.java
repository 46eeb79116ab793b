/*
 * Runs one of many unrelated jobs from a single Runnable class. The constructor stores an int kind
 * and a target object, and run() switches on kind and casts target to the type that case expects.
 * Several branches post the same instance again, through a Handler for licence polling, the
 * licence watch, the keep-alive loop and key repeat, or through the view animation queue for
 * auto-scroll. Case 0 reposts unconditionally, while the others stop once a flag or state check
 * fails. Heavier work goes to private methods: video thumbnail writing, a blocking speech
 * recognition session, one auto-scroll frame, and a serial queue drain whose state sits in the
 * SequentialExecutor under its lock. The largest branch builds the activity's screen from a
 * licence decision, either a gate view or the full camera, HUD and map layout.
 */
package app.base64url;

import app.ble.BleGattManager;
import app.ble.DeviceConnector;
import app.concurrent.DispatchTask;
import app.concurrent.ScheduledTask;
import app.concurrent.TaskDispatcher;
import app.executor.CancelableTask;
import app.executor.ExecutorState;
import app.executor.SequentialExecutor;
import app.font.AppUpdate;
import app.font.FontManager;
import app.future.CancelableFuture;
import app.maps.CameraAttributes;
import app.maps.MapStyleable;
import menuwidget.MenuPresenter;
import app.menu.MenuToolbarView;
import app.res.DrawableLoader;
import app.scroll.ScrollAnimator;
import app.scroll.ScrollState;
import app.async.CombinedFuture;
import com.garvitro.monoeye.MainActivityTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;

import com.garvitro.monoeye.ActivityCallbacks;
import com.garvitro.monoeye.ActivityHolder;
import com.garvitro.monoeye.AlarmTonePlayer;
import com.garvitro.monoeye.OverlaySettings;
import com.garvitro.monoeye.CameraPreviewHolder;
import com.garvitro.monoeye.LocationCallback;
import com.garvitro.monoeye.CenteredScrollView;
import com.garvitro.monoeye.DeferredAction;
import com.garvitro.monoeye.DvrRecordService;
import com.garvitro.monoeye.HandlerTaskHolder;
import com.garvitro.monoeye.HomeChooserActivity;
import com.garvitro.monoeye.SplashOverlayView;
import com.garvitro.monoeye.HudView;
import com.garvitro.monoeye.LicenceClickListener;
import com.garvitro.monoeye.MainActivity;
import com.garvitro.monoeye.MapDownloadManager;
import com.garvitro.monoeye.MapOutlineProvider;
import com.garvitro.monoeye.MapPipPanel;
import com.garvitro.monoeye.MapReadyHandler;
import com.garvitro.monoeye.MapRegion;
import com.garvitro.monoeye.MicSource;
import com.garvitro.monoeye.MonoEyeApplication;
import com.garvitro.monoeye.NowPlayingController;
import com.garvitro.monoeye.ScreenMode;
import com.garvitro.monoeye.ScreencastService;
import com.garvitro.monoeye.ListOverlayView;
import com.garvitro.monoeye.StockLauncherKeepAlive;
import com.garvitro.monoeye.TelemetryState;
import com.garvitro.monoeye.BatteryMonitor;
import com.garvitro.monoeye.VoskAsrService;
import com.garvitro.monoeye.VoskModelManager;
import com.garvitro.monoeye.YandexMusicCursorService;
import com.garvitro.monoeye.licence.LicenceDecision;
import com.garvitro.monoeye.licence.LicenceManager;
import com.garvitro.monoeye.licence.LicenceState;
import com.monoeye.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.D_2;
import org.maplibre.android.maps.v_2;
import org.maplibre.android.maps.w_2;
import org.vosk.LibVosk;

/**
 * Holds nothing but the two final fields, so one instance can be posted again and again; the
 * self-rescheduling branches depend on this by passing this to postDelayed or postOnAnimation.
 */
public final class MultiTaskRunnable implements Runnable {
    /**
     * Branch selector read by run(). Values 0 to 24 have their own case, and any other value falls
     * to the default branch, which treats target as a CombinedFuture.
     */
    public final int kind;
    /**
     * Each branch casts this to its own type. A kind paired with a target of the wrong type fails
     * with ClassCastException when run() executes, not when the object is built.
     */
    public final Object target;

    public MultiTaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fixes kind at 2 and keeps the adapter as target; the int argument is never read.
     */
    public MultiTaskRunnable(CallbackAdapter adapter, int unused) {
        this.kind = 2;
        this.target = adapter;
    }

    /**
     * Writes a JPEG preview of the video whose path is in target into a videoThumb folder beside
     * the video. Any error leaves the labelled block failed through break, so the cleanup after
     * the block runs once. The success and no-frame paths release and recycle inside the block and
     * return.
     */
    private final void extractVideoThumbnail() {
        String path = (String) target;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        Bitmap scaledBitmap = null;
        failed: {
            Bitmap frame;
            try {
                retriever.setDataSource(path);
                frame = retriever.getFrameAtTime();
            } catch (Throwable e) {
                // A path that cannot be opened, or a frame that cannot be decoded, ends here with
                // only the retriever to release.
                break failed;
            }
            // No frame could be taken, so the retriever is released and no file is written.
            if (frame == null) {
                try {
                    retriever.release();
                } catch (Throwable e) {
                }
                if (frame != null && !frame.isRecycled()) {
                    frame.recycle();
                }
                return;
            }
            try {
                // 1080p frames are scaled down further than smaller ones
                int divisor = frame.getHeight() == 1080 ? 8 : 5;
                // Example: a 1920x1080 frame uses divisor 8 and becomes 240x135, and a 1280x720
                // frame uses 5 and becomes 256x144. Math.max keeps each side at least 1 px for
                // tiny frames. The false argument turns off filtering.
                bitmap = Bitmap.createScaledBitmap(frame, Math.max(1, frame.getWidth() / divisor),
                        Math.max(1, frame.getHeight() / divisor), false);
                File file = new File(path);
                // The folder is created under the video's own parent. If mkdirs fails, the
                // FileOutputStream below throws because the folder is missing, and the catch
                // handles that.
                File thumbDir = new File(file.getParentFile(), "videoThumb");
                if (!thumbDir.exists()) {
                    thumbDir.mkdirs();
                }
                // String.replace swaps every ".mp4" in the name, so "clip.mp4" becomes
                // "clip.jpeg". A name without ".mp4" is kept unchanged inside videoThumb.
                File thumbFile = new File(thumbDir, file.getName().replace(".mp4", ".jpeg"));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Quality 60 of 100. The whole JPEG is built in memory and then written in one
                // call, and try-with-resources closes the file stream even when the write throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                try (FileOutputStream fileOutputStream = new FileOutputStream(thumbFile)) {
                    fileOutputStream.write(byteArrayOutputStream.toByteArray());
                }
                byteArrayOutputStream.close();
            } catch (Throwable e) {
                // On failure the scaled bitmap, which may still be null, moves to scaledBitmap and
                // the frame moves to bitmap, so the shared cleanup after the block recycles both.
                scaledBitmap = bitmap;
                bitmap = frame;
                break failed;
            }
            try {
                retriever.release();
            } catch (Throwable e) {
            }
            // Success path: the full frame and the scaled copy are both recycled here, because
            // nothing keeps them once the file is written.
            if (!frame.isRecycled()) {
                frame.recycle();
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return;
        }
        // Reached only through break failed. Errors from release are swallowed so recycling still
        // happens.
        try {
            retriever.release();
        } catch (Throwable e) {
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }
    }

    /**
     * Runs one recognition session on the calling thread. It starts the route thread, loads the
     * model, opens the microphone, then feeds 4096-byte reads to the recognizer until a stop
     * request, silence or timeout, and publishes partial and final text through publishState.
     * Every exit calls finishSession once, and resumePlayback runs only when routed is true.
     */
    private final void runVoskRecognition() {
        VoskAsrService voskAsrService = (VoskAsrService) target;
        // A shared static flag, read on every loop turn and again at the end. Setting it from
        // elsewhere ends the loop and marks the final state as cancelled.
        AtomicBoolean stopRequested = VoskAsrService.CANCELLED;
        boolean routed = false;
        done: {
            try {
                // Publishes empty text with all flags false before the slow model load begins.
                voskAsrService.publishState("", "", false, false, false, null);
                CountDownLatch countDownLatch = new CountDownLatch(1);
                AtomicReference routeError = new AtomicReference<>();
                AtomicBoolean routeEnabled = new AtomicBoolean();
                // The route thread runs while this thread loads the model. Its result comes back
                // through routeEnabled and routeError, and the await below blocks until the latch
                // is released.
                new Thread(new DeferredAction(voskAsrService, routeEnabled, routeError, countDownLatch), "monoeye-vosk-route").start();
                // An exception from the model load or from creating the recognizer skips the await
                // and goes to the catch with routed still false.
                voskAsrService.recognizer = voskAsrService.createRecognizer(VoskModelManager.loadModel(voskAsrService));
                countDownLatch.await();
                // Read before a route error is rethrown, so music paused by the route thread is
                // resumed on that error path too.
                routed = routeEnabled.get();
                if (routeError.get() != null) {
                    // Rethrowing sends a failure from the route thread through the same catch as
                    // local failures.
                    throw (Exception) routeError.get();
                }
                // Mono 16-bit PCM at 16 kHz is 32000 bytes per second. The buffer is
                // twice the larger of the platform minimum and 8000 bytes, so at least 16000 bytes
                // (half a second). A negative error code from getMinBufferSize also ends up at
                // 16000.
                int bufferSize = Math.max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8000) * 2;
                // VOICE_COMMUNICATION is used for the Bluetooth microphone.
                int audioSource = voskAsrService.micSource == MicSource.BLUETOOTH ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.VOICE_RECOGNITION;
                // Any state other than STATE_INITIALIZED means the recorder could not be opened.
                // The message becomes the published error text.
                if ((voskAsrService.audioRecord = new AudioRecord(audioSource, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)).getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("\u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
                }
                // When a headset microphone is found, the recorder must accept it as its preferred
                // device. A refusal ends the session with its own fixed error text.
                AudioDeviceInfo audioDeviceInfo = voskAsrService.headsetMicrophone();
                if (audioDeviceInfo != null && !voskAsrService.audioRecord.setPreferredDevice(audioDeviceInfo)) {
                    throw new IllegalStateException("\u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u0431\u0440\u0430\u0442\u044c Bluetooth-\u0433\u0430\u0440\u043d\u0438\u0442\u0443\u0440\u0443");
                }
                // The third publishState flag becomes true only after recording has started. Every
                // in-loop update keeps it true, and the final publish clears it.
                voskAsrService.audioRecord.startRecording();
                voskAsrService.publishState("", "", true, false, false, null);
                // Start time for the 12 s limit when no speech is heard.
                long recordStartMs = SystemClock.uptimeMillis();
                // 4096 bytes hold 2048 samples, which is 128 ms of audio at 16 kHz mono 16-bit.
                // The stop checks below therefore run about every 128 ms of audio.
                byte[] buffer = new byte[4096];
                String lastFinal = "";
                String lastPartial = "";
                // Zero means no speech has been seen yet. Otherwise it holds the uptime of the
                // last non-empty partial or final result.
                long lastSpeechMs = 0L;
                boolean cancelled;
                while (true) {
                    // The loop keeps going only while listening is on and the licence check
                    // passes. If either fails, the loop breaks with cancelled false, the same as a
                    // normal stop. A stop request breaks with cancelled true.
                    if (VoskAsrService.LISTENING.get() && LicenceManager.get().isMonoEyePermitted(voskAsrService)) {
                        if (stopRequested.get()) {
                            cancelled = true;
                            break;
                        }
                        int read = voskAsrService.audioRecord.read(buffer, 0, 4096);
                        // A negative read is the recorder's error code (e.g. after the audio device is
                        // lost): the session ends with the fixed error text below. A zero read retries.
                        if (read < 0) {
                            throw new IllegalStateException();
                        }
                        if (read == 0) {
                            continue;
                        }
                        long now = SystemClock.uptimeMillis();
                        // True when the recognizer has a finished utterance. False means only a
                        // partial hypothesis is ready, which is read in the else branch.
                        if (LibVosk.vosk_recognizer_accept_waveform(voskAsrService.recognizer.handle, buffer, read)) {
                            String result = LibVosk.vosk_recognizer_result(voskAsrService.recognizer.handle);
                            String current = "";
                            try {
                                // Malformed JSON leaves current empty, so nothing is published for
                                // that chunk.
                                current = new JSONObject(result).optString("text", "");
                            } catch (Exception ignored) {
                            }
                            if (!TextUtils.isEmpty(current)) {
                                if (!lastFinal.isEmpty()) {
                                    // Final utterances build up: a first result "go left" followed
                                    // by "then stop" publishes "go left then stop".
                                    current = lastFinal + " " + current;
                                }
                                voskAsrService.publishState("", current, true, false, false, null);
                                lastFinal = current;
                                lastSpeechMs = now;
                            }
                        } else {
                            String partialResult = LibVosk.vosk_recognizer_partial_result(voskAsrService.recognizer.handle);
                            String partial = "";
                            try {
                                partial = new JSONObject(partialResult).optString("partial", "");
                            } catch (Exception ignored) {
                            }
                            // A partial is published only when it differs from the last one, with
                            // lastFinal as the second field so the text gathered so far stays in
                            // every update. An empty partial is still published but does not
                            // refresh lastSpeechMs.
                            if (!partial.equals(lastPartial)) {
                                lastSpeechMs = !TextUtils.isEmpty(partial) ? now : lastSpeechMs;
                                voskAsrService.publishState(partial, lastFinal, true, false, false, null);
                                lastPartial = partial;
                            }
                        }
                        // Stop after 1.8 s of silence following speech, or after 12 s without any speech
                        if ((lastSpeechMs <= 0L || now - lastSpeechMs < 1800L) && (lastSpeechMs != 0L || now - recordStartMs < 12000L)) {
                            // Example: with speech last seen at uptime 5000, the loop continues at
                            // 6700 (gap 1700) and ends at 6900 (gap 1900). With no speech and
                            // recordStartMs 1000, it runs until uptime 13000.
                            continue;
                        }
                    }
                    // Reached when a stop condition fires, or when the listening or licence check
                    // fails.
                    cancelled = false;
                    break;
                }
                // A stop request that arrives during the last read still marks the result as
                // cancelled.
                boolean wasCancelled = stopRequested.get() ? true : cancelled;
                // With no final result, the last partial is published as the final text. Example:
                // lastFinal "" and lastPartial "turn" publish "turn".
                voskAsrService.publishState("", TextUtils.isEmpty(lastFinal) && !TextUtils.isEmpty(lastPartial) ? lastPartial : lastFinal, false, true, wasCancelled, null);
                // Without routing there is no playback to resume, so control jumps past
                // resumePlayback straight to finishSession.
                if (!routed) {
                    break done;
                }
            } catch (Throwable error) {
                try {
                    // The error is published with the stop flag as its cancelled state. A null
                    // message becomes a fixed fallback text.
                    voskAsrService.publishState("", "", false, true, stopRequested.get(),
                            error.getMessage() == null
                            ? "\u043e\u0448\u0438\u0431\u043a\u0430 \u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0432\u0430\u043d\u0438\u044f"
                            : error.getMessage());
                } catch (Throwable reportError) {
                    // If publishing the error fails too, cleanup happens here before the rethrow,
                    // because the throw skips the shared cleanup below.
                    if (routed) {
                        NowPlayingController.resumePlayback();
                    }
                    voskAsrService.finishSession();
                    throw reportError;
                }
                if (!routed) {
                    break done;
                }
            }
            // Reached after success or a handled error, and only when routed is true.
            NowPlayingController.resumePlayback();
        }
        // Runs on every path that does not rethrow, including both break done exits.
        voskAsrService.finishSession();
    }

    /**
     * Advances auto-scroll by one animation frame. It restarts the timing when asked, stops once
     * the ramp-down after stopTime has passed or shouldAnimate returns false, and cancels any
     * touch in progress once. It then scrolls listView by a time-based delta and posts itself for
     * the next frame.
     */
    private final void advanceScrollAnimation() {
        ScrollAnimator scrollAnimator = (ScrollAnimator) target;
        if (!scrollAnimator.animating) {
            return;
        }
        boolean needsReset = scrollAnimator.needsReset;
        ScrollState scrollState = scrollAnimator.state;
        // A reset starts a fresh timeline: startTime and lastDeltaTime become now, and stopTime -1
        // means no stop is set, so the stop test below cannot fire yet.
        if (needsReset) {
            scrollAnimator.needsReset = false;
            long currentAnimationTimeMillis = scrollState.startTime = AnimationUtils.currentAnimationTimeMillis();
            scrollState.stopTime = -1L;
            scrollState.lastDeltaTime = currentAnimationTimeMillis;
            scrollState.stopValue = 0.5F;
        }
        // With a positive stopTime the animation ends once now passes stopTime plus
        // rampDownDuration; for example stopTime 1000 and rampDown 500 end it after 1500. Setting
        // animating false makes any later posted run return at the top.
        if (scrollState.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > scrollState.stopTime + scrollState.rampDownDuration || !scrollAnimator.shouldAnimate()) {
            scrollAnimator.animating = false;
            return;
        }
        boolean needsCancel = scrollAnimator.needsCancel;
        View view = scrollAnimator.targetView;
        // Sends ACTION_CANCEL so the view drops the touch gesture in progress before scrolling
        // starts.
        if (needsCancel) {
            scrollAnimator.needsCancel = false;
            long uptimeMillis = SystemClock.uptimeMillis();
            MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
            view.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
        // A zero lastDeltaTime means no reset has ever set the timeline, so no elapsed time can be
        // measured.
        if (scrollState.lastDeltaTime == 0L) {
            throw new RuntimeException("Cannot compute scroll delta before calling start()");
        }
        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        float value = scrollState.valueAt(currentAnimationTimeMillis);
        long elapsed = currentAnimationTimeMillis - scrollState.lastDeltaTime;
        scrollState.lastDeltaTime = currentAnimationTimeMillis;
        // 4v - 4v² equals 4v(1 - v): it is 1 at v 0.5 and 0 at v 0 and 1. Example: 16 ms elapsed,
        // v 0.5 and velocity 2 give 32 px; v 0.25 gives a factor of 0.75 and 24 px. The int cast
        // truncates toward zero.
        int delta = (int) (elapsed * (value * 4.0F + -4.0F * value * value) * scrollState.velocity);
        scrollAnimator.listView.scrollListBy(delta);
        // Posting again on the animation queue keeps the loop going until one of the early returns
        // stops it.
        view.postOnAnimation(this);
    }

    /**
     * Drains the queue. If an Error escapes a task, J is set back to IDLE under the G lock before
     * the rethrow, so a later drain does not return early on a stale RUNNING.
     */
    private final void runWithErrorReset() {
        try {
            drainSequentialQueue();
            return;
        } catch (Error e) {
            synchronized (((SequentialExecutor) target).G) {
                ((SequentialExecutor) target).J = ExecutorState.IDLE;
            }
            throw e;
        }
    }

    /**
     * Runs the Runnables polled from G one at a time on the current thread. On the first pass
     * under the lock, this call claims the executor by setting J to RUNNING and adding 1 to K. If
     * J is already RUNNING, another drain owns the queue and this call returns at once. The drain
     * ends when poll returns null, which sets J to IDLE inside the same lock.
     */
    public void drainSequentialQueue() {
        boolean started = false;
        boolean interrupted = false;
        try {
            while (true) {
                Runnable runnable;
                // The claim and each poll happen under the lock, but each task runs after the lock
                // is released, so the lock is never held while a task runs.
                synchronized (((SequentialExecutor) target).G) {
                    if (!started) {
                        SequentialExecutor sequentialExecutor = (SequentialExecutor) target;
                        ExecutorState state = sequentialExecutor.J;
                        ExecutorState running = ExecutorState.RUNNING;
                        if (state == running) {
                            return;
                        }
                        sequentialExecutor.K += 1L;
                        sequentialExecutor.J = running;
                        started = true;
                    }
                    runnable = (Runnable) ((SequentialExecutor) target).G.poll();
                    if (runnable == null) {
                        ((SequentialExecutor) target).J = ExecutorState.IDLE;
                        return;
                    }
                }
                // Clears the interrupt flag before each task so one task's interrupt does not
                // reach the next. Any interrupt seen is remembered and restored in finally.
                interrupted |= Thread.interrupted();
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    // A RuntimeException is logged and the drain moves on to the next task. Errors
                    // are not caught here; they leave the loop and runWithErrorReset handles them.
                    FrameReceiver.error("SequentialExecutor", "Exception while executing runnable " + runnable, e);
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Dispatches on kind. Each case casts target to the type it needs and returns, except case 3,
     * which leaves its loop only by return or throw.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    LicenceManager licenceManager = (LicenceManager) target;
                    // Each run syncs and then posts itself again on the manager's handler, so
                    // nothing in this branch ever stops the polling.
                    licenceManager.requestSync("poll");
                    // Poll faster while the licence is still pending
                    licenceManager.handler.postDelayed(this, licenceManager.decision(licenceManager.appContext).state == LicenceState.PENDING ? 15000L : 60000L);
                    return;
                }
            case 1:
                {
                    BleGattManager bleGattManager = (BleGattManager) target;
                    // Clearing the flag before sendNextChunk means that call finds no write in
                    // progress.
                    bleGattManager.writeInProgress = false;
                    bleGattManager.sendNextChunk();
                    return;
                }
            case 2:
                {
                    Object executor = ((CallbackAdapter) target).target;
                    return;
                }
            case 3:
                // Drains the dispatcher. nextTask is taken under the dispatcher's monitor, the
                // task runs outside it, and the loop returns when nextTask gives null. Timing uses
                // nanoTime only when FINE logging is on; -1 marks it as unused.
                while (true) {
                    TaskDispatcher taskDispatcher = (TaskDispatcher) target;
                    ScheduledTask task;
                    synchronized (taskDispatcher) {
                        task = taskDispatcher.nextTask();
                    }
                    if (task == null) {
                        return;
                    }
                    DispatchTask dispatchTask = task.queue;
                    boolean isLoggable = TaskDispatcher.logger.isLoggable(Level.FINE);
                    long nanoTime;
                    if (isLoggable) {
                        nanoTime = System.nanoTime();
                        AppUpdate.logEntry(task, dispatchTask, "starting");
                    } else {
                        nanoTime = -1L;
                    }
                    try {
                        TaskDispatcher.runTask(taskDispatcher, task);
                    } catch (Throwable th) {
                        try {
                            ((ThreadPoolExecutor) taskDispatcher.backend.target).execute(this);
                            throw th;
                        } finally {
                            if (isLoggable) {
                                AppUpdate.logEntry(task, dispatchTask, "failed a run in ".concat(AppUpdate.formatDuration(System.nanoTime() - nanoTime)));
                            }
                        }
                    }
                    if (isLoggable) {
                        AppUpdate.logEntry(task, dispatchTask, "finished run in ".concat(AppUpdate.formatDuration(System.nanoTime() - nanoTime)));
                    }
                }
            case 4:
                {
                    Object pending;
                    // f is read and replaced with LiveData.k under lock a in one step, and i is
                    // then called with the value read, outside the lock.
                    synchronized (((LiveData) target).a) {
                        pending = ((LiveData) target).f;
                        ((LiveData) target).f = LiveData.k;
                    }
                    ((LiveData) target).i(pending);
                    return;
                }
            case 5:
                ((AlarmTonePlayer) target).abandonAudioFocus();
                return;
            case 6:
                {
                    // Builds the main screen, but only while both the owner activity and
                    // MainActivity are not finishing and the full UI is not built yet. If the
                    // licence decision does not permit use, a gate view is shown; otherwise the
                    // full HUD is built.
                    DeferredAction deferredAction = (DeferredAction) target;
                    if (!((Activity) deferredAction.owner).isFinishing()) {
                        ActivityCallbacks activityCallbacks = (ActivityCallbacks) deferredAction.payload;
                        MainActivity mainActivity = activityCallbacks.activity;
                        // The gate path leaves fullUiEnabled false, so a later run can still
                        // replace the gate with the full UI. The full path sets it true, so later
                        // runs do nothing.
                        if (!mainActivity.isFinishing() && !mainActivity.fullUiEnabled) {
                            mainActivity.statusText = null;
                            LicenceDecision licenceDecision = LicenceManager.get().decision(mainActivity);
                            boolean permitsMonoEye = licenceDecision.permitsMonoEye();
                            Handler uiHandler = mainActivity.uiHandler;
                            if (!permitsMonoEye) {
                                // Licence gate: a message plus a button that re-checks the licence
                                LinearLayout linearLayout = new LinearLayout(mainActivity);
                                // Orientation 1 is vertical and gravity 17 is centre. The gate is
                                // a black column holding a white message and a label with a
                                // rounded filled background.
                                linearLayout.setOrientation(1);
                                linearLayout.setBackgroundColor(-16777216);
                                linearLayout.setGravity(17);
                                linearLayout.setPadding(32, 24, 32, 24);
                                TextView textView = new TextView(mainActivity);
                                textView.setText(MainActivity.buildLicenceMessage(licenceDecision, null));
                                textView.setTextColor(-1);
                                textView.setTextSize(18.0F);
                                textView.setGravity(17);
                                linearLayout.addView(textView);
                                TextView textView2 = new TextView(mainActivity);
                                textView2.setText("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435");
                                textView2.setTextColor(-16777216);
                                textView2.setTextSize(16.0F);
                                textView2.setGravity(17);
                                textView2.setPadding(24, 16, 24, 16);
                                GradientDrawable gradientDrawable = new GradientDrawable();
                                gradientDrawable.setCornerRadius(12.0F);
                                gradientDrawable.setColor(-16723836);
                                textView2.setBackground(gradientDrawable);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                                layoutParams.topMargin = 28;
                                linearLayout.addView(textView2, layoutParams);
                                textView2.setOnClickListener(new LicenceClickListener(mainActivity, textView, licenceDecision));
                                mainActivity.setContentView(linearLayout);
                                // A sync is requested as soon as the gate appears, and a follow-up
                                // task that receives the message view is posted on the UI handler
                                // 5 s later.
                                LicenceManager.get().requestSync("licence-gate");
                                uiHandler.postDelayed(new app.async.TaskRunnable(mainActivity, textView, 13, false), 5000L);
                            } else {
                                // Full UI path: the session begins and fullUiEnabled is set first.
                                // Objects are then built so that settings exist before anything
                                // that reads them, and telemetry is shared before the controllers
                                // that receive it.
                                LicenceManager.get().beginValidSession(mainActivity);
                                mainActivity.fullUiEnabled = true;
                                FontManager.ensureLoaded(mainActivity);
                                mainActivity.settings = new OverlaySettings(mainActivity);
                                VoskModelManager.prewarm(mainActivity);
                                AtomicReference sharedTelemetry = DvrRecordService.sharedState;
                                TelemetryState telemetry = mainActivity.telemetry;
                                // The activity's telemetry object is stored in
                                // DvrRecordService.sharedState, so that holder and the views built
                                // below refer to the same instance.
                                sharedTelemetry.set(telemetry);
                                mainActivity.wheelController = new DeviceConnector(mainActivity, telemetry, mainActivity);
                                MainActivityTask firstAction = new MainActivityTask(mainActivity, 1);
                                MainActivityTask secondAction = new MainActivityTask(mainActivity, 2);
                                mainActivity.locationTracker = new LocationCallback(mainActivity, telemetry, firstAction, secondAction);
                                // Children are stacked in the order they are added: the preview
                                // container at the bottom, then the HUD, map panel, message view,
                                // menus and version label, and the splash overlay last, on top.
                                FrameLayout rootLayout = new FrameLayout(mainActivity);
                                rootLayout.setBackgroundColor(Color.BLACK);
                                rootLayout.addView(mainActivity.previewContainer = new FrameLayout(mainActivity),
                                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START));
                                (mainActivity.hudView = new HudView(mainActivity, telemetry, mainActivity.settings)).setNowPlayingHudEnabled(mainActivity.settings.nowPlayingHudEnabled);
                                mainActivity.hudView.setCpuHudEnabled(mainActivity.settings.cpuHudEnabled);
                                rootLayout.addView(mainActivity.hudView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START));
                                MapDownloadManager mapDownloadManager = mainActivity.mapDownloader = new MapDownloadManager(mainActivity, mainActivity.settings);
                                MapPipPanel mapPipPanel = new MapPipPanel(mainActivity, telemetry, mainActivity.settings, mapDownloadManager);
                                mainActivity.mapOverlay = mapPipPanel;
                                mapPipPanel.host = new ActivityCallbacks(mainActivity);
                                MapLibre.getInstance(mapPipPanel.appContext);
                                mapPipPanel.container = rootLayout;
                                // Sizes are dp times density, rounded. At density 2 the collapsed
                                // size is 148 px, the expanded size 296 px and the panel margin 36
                                // px.
                                mapPipPanel.collapsedSize = Math.round((mapPipPanel.density = rootLayout.getResources().getDisplayMetrics().density) * 74.0F);
                                mapPipPanel.expandedSize = Math.round(mapPipPanel.density * 148.0F);
                                int panelMargin = Math.round(mapPipPanel.density * 18.0F);
                                (mapPipPanel.controlsLayout = new LinearLayout(rootLayout.getContext())).setOrientation(LinearLayout.VERTICAL);
                                mapPipPanel.controlsLayout.setGravity(Gravity.END);
                                // The panel starts hidden.
                                mapPipPanel.controlsLayout.setVisibility(View.GONE);
                                (mapPipPanel.buttonRow = new LinearLayout(rootLayout.getContext())).setOrientation(LinearLayout.HORIZONTAL);
                                mapPipPanel.buttonRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                                int buttonSpacing = Math.round(mapPipPanel.density * 6.0F);
                                mapPipPanel.buttonRow.setPadding(0, 0, 0, Math.round(mapPipPanel.density * 6.0F));
                                // Five buttons fill slots 0 to 4, each created with its own slot
                                // index. The loop below adds every slot of the array.
                                TextView firstButton = mapPipPanel.createButton(rootLayout, "+", 0);
                                TextView[] buttons = mapPipPanel.buttons;
                                buttons[0] = firstButton;
                                buttons[1] = mapPipPanel.createButton(rootLayout, "\u2212", 1);
                                buttons[2] = mapPipPanel.createButton(rootLayout, "\u25eb", 2);
                                buttons[3] = mapPipPanel.createButton(rootLayout, "N", 3);
                                buttons[4] = mapPipPanel.createButton(rootLayout, "\u2715", 4);
                                // Each button is 36x32 dp. Spacing goes only before the buttons
                                // after the first, so five buttons get four gaps of 6 dp.
                                for (int i = 0; i < buttons.length; i++) {
                                    int buttonWidth = Math.round(mapPipPanel.density * 36.0F);
                                    int buttonHeight = Math.round(mapPipPanel.density * 32.0F);
                                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                                    if (i > 0) {
                                        buttonParams.leftMargin = buttonSpacing;
                                    }
                                    mapPipPanel.buttonRow.addView(buttons[i], buttonParams);
                                }
                                mapPipPanel.controlsLayout.addView(mapPipPanel.buttonRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                mapPipPanel.updateButtons();
                                (mapPipPanel.mapFrame = new FrameLayout(rootLayout.getContext())).setBackgroundColor(-1726340302);
                                mapPipPanel.mapFrame.setAlpha(0.72F);
                                mapPipPanel.mapFrame.setOutlineProvider(new MapOutlineProvider(mapPipPanel));
                                mapPipPanel.mapFrame.setClipToOutline(true);
                                mapPipPanel.mapFrame.setElevation(mapPipPanel.density * 8.0F);
                                Context mapContext = rootLayout.getContext();
                                // Reads the map view attribute set with no default style. The
                                // options first get fixed defaults, then each attribute read below
                                // overrides one of them and falls back to the same default when
                                // absent.
                                TypedArray array = mapContext.obtainStyledAttributes(null, MapStyleable.mapViewAttrs, 0, 0);
                                w_2 options = new w_2();
                                options.c = true;
                                options.d = true;
                                options.e = 8388661;
                                options.h = true;
                                options.i = 8388691;
                                options.k = -1;
                                options.l = true;
                                options.m = 8388691;
                                options.o = 0.0;
                                options.p = 25.5;
                                options.q = 0.0;
                                options.r = 60.0;
                                options.s = true;
                                options.t = true;
                                options.u = true;
                                options.v = true;
                                options.w = true;
                                options.x = true;
                                options.y = true;
                                options.z = true;
                                options.A = 4;
                                options.B = false;
                                options.C = true;
                                options.K = true;
                                float density = mapContext.getResources().getDisplayMetrics().density;
                                try {
                                    CameraAttributes cameraAttributes = new CameraAttributes(array);
                                    LatLng cameraTarget = cameraAttributes.target;
                                    double zoom = cameraAttributes.zoom;
                                    double bearing = cameraAttributes.bearing;
                                    double tilt = cameraAttributes.tilt;
                                    // The camera position is built from the attribute values; tilt
                                    // comes before bearing in the constructor call.
                                    options.a = new CameraPosition(cameraTarget, zoom, tilt, bearing, null);
                                    options.F = array.getString(1);
                                    // A non-empty string at index 0 replaces the value read at
                                    // index 1.
                                    String styleString = array.getString(0);
                                    if (!TextUtils.isEmpty(styleString)) {
                                        options.F = styleString;
                                    }
                                    options.w = array.getBoolean(49, true);
                                    options.t = array.getBoolean(47, true);
                                    options.u = array.getBoolean(38, true);
                                    options.s = array.getBoolean(46, true);
                                    options.v = array.getBoolean(48, true);
                                    options.x = array.getBoolean(37, true);
                                    options.y = array.getBoolean(45, true);
                                    options.p = array.getFloat(9, 25.5F);
                                    options.o = array.getFloat(10, 0.0F);
                                    options.r = array.getFloat(3, 60.0F);
                                    options.q = array.getFloat(4, 0.0F);
                                    options.c = array.getBoolean(29, true);
                                    options.e = array.getInt(32, 8388661);
                                    int[] compassMargins = new int[4];
                                    // 4 dp is the default for every margin entry below except one,
                                    // which defaults to 92 dp.
                                    float defaultMargin = density * 4.0F;
                                    compassMargins[0] = (int) array.getDimension(34, defaultMargin);
                                    compassMargins[1] = (int) array.getDimension(36, defaultMargin);
                                    compassMargins[2] = (int) array.getDimension(35, defaultMargin);
                                    compassMargins[3] = (int) array.getDimension(33, defaultMargin);
                                    options.f = compassMargins;
                                    options.d = array.getBoolean(31, true);
                                    Drawable compassDrawable = array.getDrawable(30);
                                    // When the attributes hold no drawable, the app's own compass
                                    // drawable is loaded instead.
                                    if (compassDrawable == null) {
                                        Resources resources = mapContext.getResources();
                                        compassDrawable = DrawableLoader.getDrawable(resources, R.drawable.map_compass, null);
                                    }
                                    options.g = compassDrawable;
                                    options.h = array.getBoolean(39, true);
                                    options.i = array.getInt(40, 8388691);
                                    options.j = new int[]{(int) array.getDimension(42, defaultMargin), (int) array.getDimension(44, defaultMargin),
                                            (int) array.getDimension(43, defaultMargin), (int) array.getDimension(41, defaultMargin)};
                                    options.k = array.getColor(28, -1);
                                    options.l = array.getBoolean(22, true);
                                    options.m = array.getInt(23, 8388691);
                                    options.n = new int[]{(int) array.getDimension(25, density * 92.0F),
                                            (int) array.getDimension(27, defaultMargin), (int) array.getDimension(26, defaultMargin),
                                            (int) array.getDimension(24, defaultMargin)};
                                    options.G = array.getBoolean(20, false);
                                    options.H = array.getBoolean(21, false);
                                    options.z = array.getBoolean(12, true);
                                    options.A = array.getInt(19, 4);
                                    options.B = array.getBoolean(13, false);
                                    options.C = array.getBoolean(15, true);
                                    // A font resource array takes priority. Otherwise the family
                                    // string at index 17 is used, or sans-serif when it is
                                    // missing.
                                    int resourceId = array.getResourceId(16, 0);
                                    if (resourceId != 0) {
                                        options.D = org.maplibre.android.utils.a_2.a(mapContext.getResources()
                                                .getStringArray(resourceId));
                                    } else {
                                        String fontFamily = array.getString(17);
                                        options.D = org.maplibre.android.utils.a_2.a(fontFamily == null ? "sans-serif" : fontFamily);
                                    }
                                    options.J = array.getFloat(18, 0.0F);
                                    options.I = array.getInt(14, -988703);
                                    options.K = array.getBoolean(11, true);
                                } finally {
                                    // The TypedArray is recycled even when a read throws. The
                                    // exception still propagates, so no map view is built.
                                    array.recycle();
                                }
                                // The picture-in-picture map is display-only
                                options.G = true;
                                // Because these assignments come after the attribute block, they
                                // hold no matter what the styled attributes said.
                                options.l = false;
                                options.h = false;
                                options.c = false;
                                options.s = false;
                                options.t = false;
                                options.v = false;
                                options.w = false;
                                options.x = false;
                                options.y = false;
                                (mapPipPanel.mapView = new D_2(rootLayout.getContext(), options)).setClickable(false);
                                mapPipPanel.mapView.setFocusable(false);
                                mapPipPanel.mapFrame.addView(mapPipPanel.mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                // Example: at density 1.5 the halo is 21 px, the dot 11 px (10.5
                                // rounded) and the stroke 2 px. Both are centred in the
                                // frame.
                                int haloSize = Math.round(mapPipPanel.density * 14.0F);
                                int dotSize = Math.round(mapPipPanel.density * 7.0F);
                                FrameLayout markerLayout = new FrameLayout(rootLayout.getContext());
                                markerLayout.setVisibility(View.GONE);
                                View halo = new View(rootLayout.getContext());
                                GradientDrawable haloDrawable = new GradientDrawable();
                                haloDrawable.setShape(GradientDrawable.OVAL);
                                haloDrawable.setColor(1715520767);
                                halo.setBackground(haloDrawable);
                                markerLayout.addView(halo, new FrameLayout.LayoutParams(haloSize, haloSize, Gravity.CENTER));
                                View dot = new View(rootLayout.getContext());
                                GradientDrawable dotDrawable = new GradientDrawable();
                                dotDrawable.setShape(GradientDrawable.OVAL);
                                dotDrawable.setColor(-12532481);
                                // The stroke is 1.5 dp wide and at least 1 px.
                                dotDrawable.setStroke(Math.max(1, Math.round(mapPipPanel.density * 1.5F)), -1);
                                dot.setBackground(dotDrawable);
                                markerLayout.addView(dot, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.CENTER));
                                // The marker layer starts hidden and sits above the map. The
                                // border view added next sits above both.
                                mapPipPanel.markerOverlay = markerLayout;
                                mapPipPanel.mapFrame.addView(markerLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                (mapPipPanel.borderView = new View(rootLayout.getContext())).setBackgroundColor(Color.TRANSPARENT);
                                mapPipPanel.mapFrame.addView(mapPipPanel.borderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                mapPipPanel.updateBorder();
                                ViewGroup panelLayout = mapPipPanel.controlsLayout;
                                FrameLayout mapFrame = mapPipPanel.mapFrame;
                                int expandedSize = mapPipPanel.expandedSize;
                                // The map frame is added as a square of expandedSize on each side.
                                panelLayout.addView(mapFrame, new LinearLayout.LayoutParams(expandedSize, expandedSize));
                                (mapPipPanel.sideRow = new LinearLayout(rootLayout.getContext())).setOrientation(LinearLayout.HORIZONTAL);
                                mapPipPanel.sideRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                int counterTopPadding = Math.round(mapPipPanel.density * 4.0F);
                                mapPipPanel.sideRow.setPadding(Math.round(mapPipPanel.density * 2.0F), counterTopPadding, 0, 0);
                                (mapPipPanel.counterText = new TextView(rootLayout.getContext())).setTextColor(-419430401);
                                mapPipPanel.counterText.setTextSize(11.0F);
                                TextView counterText = mapPipPanel.counterText;
                                FontManager.ensureLoaded(rootLayout.getContext());
                                counterText.setTypeface(FontManager.typeface);
                                mapPipPanel.counterText.setIncludeFontPadding(false);
                                mapPipPanel.counterText.setText("0/0");
                                Paint.FontMetrics fontMetrics = mapPipPanel.counterText.getPaint().getFontMetrics();
                                float ascent = Math.abs(fontMetrics.ascent);
                                // Icon is as tall as the counter text
                                int iconSize = Math.max(1, Math.round(Math.abs(fontMetrics.descent) + ascent));
                                View counterIcon = new View(rootLayout.getContext());
                                counterIcon.setBackgroundResource(R.drawable.map_counter_icon);
                                // The icon is square. With ascent -22 and descent 6 its side is 28
                                // px, followed by a 3 dp right margin before the counter text.
                                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                                iconParams.rightMargin = Math.round(mapPipPanel.density * 3.0F);
                                iconParams.gravity = Gravity.CENTER_VERTICAL;
                                mapPipPanel.sideRow.addView(counterIcon, iconParams);
                                mapPipPanel.sideRow.addView(mapPipPanel.counterText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                mapPipPanel.controlsLayout.addView(mapPipPanel.sideRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // The whole panel sits at the bottom end corner with an 18 dp
                                // margin on every side.
                                panelParams.gravity = Gravity.BOTTOM | Gravity.END;
                                panelParams.setMargins(panelMargin, panelMargin, panelMargin, panelMargin);
                                rootLayout.addView(mapPipPanel.controlsLayout, panelParams);
                                D_2 mapView = mapPipPanel.mapView;
                                MapReadyHandler mapReadyHandler = new MapReadyHandler(mapPipPanel);
                                v_2 map = mapView.K;
                                if (map == null) {
                                    mapView.H.a.add(mapReadyHandler);
                                } else {
                                    mapReadyHandler.a(map);
                                }
                                mainActivity.mapDownloader.refreshCatalog(new ActivityHolder(mainActivity, 0));
                                ActivityCallbacks controllerCallbacks = new ActivityCallbacks(mainActivity);
                                mainActivity.batteryReceiver = new BatteryMonitor(mainActivity, controllerCallbacks);
                                (mainActivity.messageView = new TextView(mainActivity)).setTextColor(Color.WHITE);
                                mainActivity.messageView.setTextSize(14.0F);
                                TextView notificationView = mainActivity.messageView;
                                FontManager.ensureLoaded(mainActivity);
                                notificationView.setTypeface(FontManager.typeface);
                                mainActivity.messageView.setBackgroundColor(1711276032);
                                mainActivity.messageView.setPadding(12, 8, 12, 8);
                                mainActivity.messageView.setVisibility(View.GONE);
                                FrameLayout.LayoutParams notificationParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                                rootLayout.addView(mainActivity.messageView, notificationParams);
                                int menuMargin = Math.round(mainActivity.getResources().getDisplayMetrics().density * 16.0F);
                                mainActivity.radialMenu = new CenteredScrollView(mainActivity);
                                ViewGroup.MarginLayoutParams menuParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
                                menuParams.setMargins(menuMargin, menuMargin, menuMargin, menuMargin);
                                rootLayout.addView(mainActivity.radialMenu, menuParams);
                                mainActivity.listMenu = new ListOverlayView(mainActivity);
                                // The list menu is 42% of the screen width: on a 1280 px wide
                                // screen that is 537 px (537.6 truncated).
                                int sidePanelWidth = (int) (mainActivity.getResources().getDisplayMetrics().widthPixels * 0.42F);
                                ViewGroup.MarginLayoutParams sidePanelParams = new FrameLayout.LayoutParams(sidePanelWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
                                sidePanelParams.setMargins(0, 0, 0, 0);
                                rootLayout.addView(mainActivity.listMenu, sidePanelParams);
                                (mainActivity.versionLabel = new TextView(mainActivity)).setTextColor(Color.WHITE);
                                mainActivity.versionLabel.setTextSize(16.0F);
                                TextView versionLabel = mainActivity.versionLabel;
                                FontManager.ensureLoaded(mainActivity);
                                versionLabel.setTypeface(FontManager.typeface);
                                mainActivity.versionLabel.setBackgroundColor(-1728053248);
                                mainActivity.versionLabel.setPadding(16, 8, 16, 8);
                                // The bare name is kept when versionName is null or empty, or when
                                // the package lookup throws.
                                String versionText = "MonoEYE";
                                try {
                                    String versionName = mainActivity.getPackageManager()
                                            .getPackageInfo(mainActivity.getPackageName(), 0).versionName;
                                    if (versionName != null && !versionName.isEmpty()) {
                                        versionText = "MonoEYE ".concat(versionName);
                                    }
                                } catch (Throwable ignored) {
                                }
                                versionLabel.setText(versionText);
                                mainActivity.versionLabel.setVisibility(View.VISIBLE);
                                FrameLayout.LayoutParams versionParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                                versionParams.bottomMargin = 24;
                                rootLayout.addView(mainActivity.versionLabel, versionParams);
                                rootLayout.addView(mainActivity.overlayView = new SplashOverlayView(mainActivity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                // setContentView replaces the gate layout if that was shown
                                // earlier.
                                mainActivity.setContentView(rootLayout);
                                // The camera preview is created only after the layout is attached,
                                // and receives the preview container built first.
                                mainActivity.cameraPreview = new CameraPreviewHolder(mainActivity, mainActivity, mainActivity.previewContainer, mainActivity.telemetry, mainActivity.settings, mainActivity);
                                // Three delayed tasks follow: one after 300 ms, one after 2 s and,
                                // only when the splash overlay exists, one after 4.5 s.
                                uiHandler.postDelayed(new MainActivityTask(mainActivity, 5), 2000L);
                                View splashOverlay = mainActivity.overlayView;
                                if (splashOverlay != null) {
                                    splashOverlay.animate().cancel();
                                    splashOverlay.setVisibility(View.VISIBLE);
                                    // Any running splash animation is cancelled first; the overlay
                                    // is then made visible and animated to full opacity over 220
                                    // ms.
                                    splashOverlay.animate().alpha(1.0F).setDuration(220L).start();
                                    uiHandler.postDelayed(new MainActivityTask(mainActivity, 6), 4500L);
                                }
                                uiHandler.postDelayed(new MainActivityTask(mainActivity, 3), 300L);
                                StockLauncherKeepAlive.INSTANCE.ensureKeepAlive(mainActivity);
                                // The storage write permission is requested only up to API 28, and
                                // the Bluetooth scan and connect pair only from API 31. Every
                                // request uses code 100.
                                int sdkInt = Build.VERSION.SDK_INT;
                                ArrayList<String> permissions = new ArrayList<>();
                                mainActivity.addIfNotGranted("android.permission.CAMERA", permissions);
                                mainActivity.addIfNotGranted("android.permission.RECORD_AUDIO", permissions);
                                mainActivity.addIfNotGranted("android.permission.ACCESS_FINE_LOCATION", permissions);
                                if (sdkInt <= 28) {
                                    mainActivity.addIfNotGranted("android.permission.WRITE_EXTERNAL_STORAGE", permissions);
                                }
                                if (sdkInt >= 31) {
                                    mainActivity.addIfNotGranted("android.permission.BLUETOOTH_SCAN", permissions);
                                    mainActivity.addIfNotGranted("android.permission.BLUETOOTH_CONNECT", permissions);
                                }
                                if (!permissions.isEmpty()) {
                                    mainActivity.requestPermissions(permissions.toArray(new String[0]), 100);
                                } else if (mainActivity.G.c.a(androidx.lifecycle.l_2.RESUMED)) {
                                    // onResume has returned before the full UI existed, and no
                                    // permission dialog will pause and resume the activity.
                                    mainActivity.resumeFullUi();
                                }
                                // Reconnecting needs both the location permission and Bluetooth
                                // switched on; otherwise the message view is hidden.
                                if (mainActivity.hasLocationPermission() && mainActivity.wheelController.isBluetoothOn()) {
                                    mainActivity.reconnectWheel(true);
                                } else {
                                    mainActivity.hideMessage();
                                }
                            }
                        }
                    }
                    return;
                }
            case 7:
                {
                    Activity activity = (Activity) target;
                    // Opens the install-unknown-apps setting for this package.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    // The package URI opens the settings screen for this app alone.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    return;
                }
            case 8:
                {
                    ActivityHolder activityHolder = (ActivityHolder) target;
                    // Code 0 only logs. Any other code stores the status text and refreshes the
                    // maps list only while the maps screen is showing.
                    switch (activityHolder.code) {
                        case 0:
                            Log.w("MonoEYE", "offline map catalog: MonoEYE licence unavailable");
                            return;
                        default:
                            MainActivity activity = activityHolder.activity;
                            activity.mapStatusText = "MonoEYE licence unavailable";
                            if (activity.currentScreen == ScreenMode.MAPS) {
                                activity.updateMapsList();
                                return;
                            }
                            return;
                    }
                }
            case 9:
                {
                    // The manifest is tried from the primary host, then from a mirror. Only if
                    // both fail is a single built-in region applied. The first failure is dropped
                    // without a log.
                    MapDownloadManager mapDownloadManager = (MapDownloadManager) target;
                    try {
                        MapDownloadManager.applyManifest(mapDownloadManager, MapDownloadManager.parseRegions(MapDownloadManager.httpGet("https://download-primary.example/maps/manifest.json")));
                        return;
                    } catch (Exception e) {
                        try {
                            MapDownloadManager.applyManifest(mapDownloadManager, MapDownloadManager.parseRegions(MapDownloadManager.httpGet("https://download-mirror.example/maps/manifest.json")));
                            return;
                        } catch (Exception e2) {
                            // Once the mirror fails, its exception is logged and the built-in
                            // region is used. Its size argument 104857600 is 100 × 1024 × 1024
                            // bytes.
                            Log.w("MapRegions", "map manifest unavailable", e2);
                            // Built-in fallback region when no manifest can be fetched
                            MapDownloadManager.applyManifest(mapDownloadManager, Collections.singletonList(new MapRegion("spb-lenobl", "\u0421\u041f\u0431 \u0438 \u041b\u0435\u043d\u043e\u0431\u043b\u0430\u0441\u0442\u044c", "\u0413\u043e\u0440\u043e\u0434\u0430 \u0438 \u043e\u0431\u043b\u0430\u0441\u0442\u0438", "spb-lenobl.mbtiles", 104857600L, "", 26.7, 58.2, 35.9, 61.5, Collections.emptyList())));
                            return;
                        }
                    }
                }
            case 10:
                {
                    // Runs every second. The current decision is compared with the stored licensed
                    // flag, and the shutdown happens only on the change from permitted to not
                    // permitted, not on every tick while unlicensed.
                    LicenceManager licenceManager2 = LicenceManager.get();
                    MonoEyeApplication monoEyeApplication = (MonoEyeApplication) target;
                    boolean permitsMonoEye = licenceManager2.decision(monoEyeApplication).permitsMonoEye();
                    // Shut everything down once the licence stops permitting MonoEYE
                    if (monoEyeApplication.licensed && !permitsMonoEye) {
                        DvrRecordService.stopService(monoEyeApplication);
                        VoskAsrService.stop(monoEyeApplication, false);
                        ScreencastService.stop(monoEyeApplication);
                        Intent intent2 = new Intent(monoEyeApplication, HomeChooserActivity.class);
                        intent2.addFlags(872415232);
                        try {
                            // A failure to start the chooser activity is ignored; the services
                            // were already told to stop.
                            monoEyeApplication.startActivity(intent2);
                        } catch (Throwable unused) {
                        }
                    }
                    // Stored after the check so the next tick compares against this result.
                    monoEyeApplication.licensed = permitsMonoEye;
                    monoEyeApplication.handler.postDelayed(this, 1000L);
                    return;
                }
            case 11:
                {
                    CenteredScrollView centeredScrollView = (CenteredScrollView) target;
                    // getChildAt returns null for an out-of-range selectedIndex, and then no
                    // scroll happens.
                    View child = centeredScrollView.itemContainer.getChildAt(centeredScrollView.selectedIndex);
                    if (child != null) {
                        // Centres the child: the target is its top minus half the spare height.
                        // Example: a 600 px viewport and a 100 px child at top 900 give 900 - 250
                        // = 650. A child taller than the viewport has no spare height and is
                        // aligned by its top, and the outer max prevents negative targets.
                        centeredScrollView.smoothScrollTo(0,
                                Math.max(0, child.getTop() - Math.max(0, (centeredScrollView.getHeight() - child.getHeight()) / 2)));
                    }
                    return;
                }
            case 12:
                ((SplashOverlayView) target).setVisibility(View.GONE);
                return;
            case 13:
                {
                    StockLauncherKeepAlive stockLauncherKeepAlive = (StockLauncherKeepAlive) target;
                    // The loop posts itself every 5 s only while keepAliveStarted is true and a
                    // context exists; once the flag is cleared, the next run ends it.
                    if (stockLauncherKeepAlive.keepAliveStarted) {
                        Context context = stockLauncherKeepAlive.appContext;
                        if (context != null) {
                            StockLauncherKeepAlive.startStockService(context, "com.vidoar.bluetooth.service", "com.vidoar.lib_bluetooth.XBluetoothService");
                            StockLauncherKeepAlive.startStockService(context, "com.vidoar.launcher.dataservice",
                                    "com.vidoar.launcher.service.DeviceDataService");
                            try {
                                // A failed broadcast is logged and does not stop the repost below.
                                context.sendBroadcast(new Intent("com.xloong.bluetooth.hid.CHECK_DEVICE_BOUND"));
                            } catch (Exception e) {
                                Log.w("StockLauncherSvc", "CHECK_DEVICE_BOUND broadcast failed", e);
                            }
                            stockLauncherKeepAlive.handler.postDelayed(this, 5000L);
                        }
                    }
                    return;
                }
            case 14:
                extractVideoThumbnail();
                return;
            case 15:
                runVoskRecognition();
                return;
            case 16:
                try {
                    // Load failures are swallowed, and warmingUp is cleared either way, so the
                    // flag never stays set after this run.
                    VoskModelManager.loadModel((Context) target);
                } catch (Throwable unused) {
                }
                VoskModelManager.warmingUp.set(false);
                return;
            case 17:
                {
                    YandexMusicCursorService yandexMusicCursorService = (YandexMusicCursorService) target;
                    // Key repeat: while pendingKeyCode is not zero, each run adds 1 to
                    // repeatCount, moves the cursor and posts itself again. A pendingKeyCode of 0
                    // ends the loop at the next run.
                    int activeKey = yandexMusicCursorService.pendingKeyCode;
                    if (activeKey != 0) {
                        int repeatCount = yandexMusicCursorService.repeatCount + 1;
                        yandexMusicCursorService.repeatCount = repeatCount;
                        yandexMusicCursorService.moveCursor(activeKey, repeatCount);
                        Handler handler = yandexMusicCursorService.mainHandler;
                        int currentKey = yandexMusicCursorService.pendingKeyCode;
                        // Key codes 19 and 20 are the D-pad up and down codes; they repeat every
                        // 95 ms and other keys every 45 ms. The key is read again after
                        // moveCursor, so a change made during the move picks the delay.
                        handler.postDelayed(this, (currentKey == 19 || currentKey == 20) && yandexMusicCursorService.repeatCount > 0 ? 95L : 45L);
                        return;
                    }
                    return;
                }
            case 18:
                advanceScrollAnimation();
                return;
            case 19:
                {
                    MenuToolbarView menuToolbarView = (MenuToolbarView) target;
                    menuToolbarView.pendingAction = null;
                    menuToolbarView.drawableStateChanged();
                    return;
                }
            case 20:
                {
                    // The overflow menu opens only when the action menu view and its presenter are
                    // both present; otherwise the run does nothing.
                    ActionMenuView actionMenuView = ((Toolbar) target).G;
                    if (actionMenuView == null) {
                        return;
                    }
                    MenuPresenter menuPresenter = actionMenuView.b0;
                    if (menuPresenter != null) {
                        menuPresenter.showOverflowMenu();
                        return;
                    }
                    return;
                }
            case 21:
                {
                    HandlerTaskHolder handlerTaskHolder = (HandlerTaskHolder) target;
                    // getAndSet(null) lets exactly one run win: the run that clears a non-null
                    // reference also removes the task from the handler, and later runs see null
                    // and do nothing.
                    if (((CancelableTask) handlerTaskHolder.task).callbackRef.getAndSet(null) != null) {
                        ((Handler) handlerTaskHolder.handler).removeCallbacks((CancelableTask) handlerTaskHolder.task);
                        return;
                    }
                    return;
                }
            case 22:
                ((Runnable) target).run();
                return;
            case 23:
                runWithErrorReset();
                return;
            case 24:
                ((CancelableFuture) target).cancel(true);
                return;
            default:
                {
                    // Any kind without its own case ends here: values and futures are set to null,
                    // so the combined future no longer refers to them.
                    CombinedFuture combinedFuture = (CombinedFuture) target;
                    combinedFuture.values = null;
                    combinedFuture.futures = null;
                    return;
                }
        }
    }
}
