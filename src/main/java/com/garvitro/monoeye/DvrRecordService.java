/*
 * Runs a foreground service that records video from up to two legacy cameras into a VideoRecorder,
 * sharing the HUD's OES SurfaceTexture and EGL context from DvrHudSharedState when they exist. The
 * static helpers and the lifecycle callbacks first check the licence and the enabled PiP mode.
 * onCreate then starts the trip-state watcher, the notification and a worker HandlerThread; camera
 * and recorder work is posted to that thread as DvrWorkerTask instances. openCamerasAndStart
 * starts the recorder before opening the cameras, because the cameras preview into the recorder's
 * textures. rotateSegment later swaps in a fresh recorder, and status goes out through static
 * fields and the ACTION_STATUS broadcast.
 */
package com.garvitro.monoeye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.activity.n_2;

import com.garvitro.monoeye.licence.LicenceManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import cameratuning.CameraTuner;
import compat.CompatHelper;

public class DvrRecordService extends Service {

    private static final String TAG = "DvrRecordService";
    /**
     * Action of the status broadcast; broadcastStatus restricts delivery to this app's own
     * package.
     */
    private static final String ACTION_STATUS = "com.monoeye.app.DVR_STATUS";
    /**
     * Notification id passed to startForeground.
     */
    private static final int NOTIF_ID = 42;
    /** Length after which the recording is cut into a new segment. */
    private static final long SEGMENT_MS = 5 * 60 * 1000L;

    /**
     * Telemetry snapshot published elsewhere; onCreate, startRecording and rotateSegment adopt it
     * whenever it is non-null, otherwise the session keeps its own TelemetryState.
     */
    public static final AtomicReference<TelemetryState> sharedState = new AtomicReference<>();
    /**
     * Set only after onCreate passes both the licence and the DVR-mode checks, and cleared first
     * thing in onDestroy.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * The currently created instance; onDestroy clears it only while it still points at that same
     * instance.
     */
    public static final AtomicReference<DvrRecordService> liveInstance = new AtomicReference<>();

    /**
     * Static flag; broadcastStatus overwrites it with the recorder's real state on every
     * broadcast.
     */
    public static volatile boolean recording;
    /**
     * Only read here: zero makes broadcastStatus report an elapsed time of 0.
     */
    public static volatile long recordStartMs;
    public static volatile String outputPath = "";
    /**
     * Empty means no error; otherwise holds "No cameras", "Recorder failed", an exception's simple
     * class name, or "reattach:" plus one.
     */
    public static volatile String lastError = "";
    /**
     * Layout last taken from settings, sent by name in the status broadcast.
     */
    public static volatile PipLayout cameraMode = PipLayout.FRONT_MAIN_REAR_PIP;

    public VideoRecorder recorder;
    public OverlaySettings settings;
    public TelemetryState sessionState;
    public StockTripRecorder tripRecorder;

    /**
     * Thread named "monoeye_dvr" that runs the posted DvrWorkerTask instances; created in onCreate
     * and quit in onDestroy.
     */
    public HandlerThread workerThread;
    public Handler workerHandler;

    public Camera primaryCamera;
    public Camera secondaryCamera;

    /**
     * True once both cameras are previewing into the recorder; stopRecording clears it.
     */
    public boolean previewActive;
    /**
     * Rear texture the cameras were last attached to, compared with the recorder's external
     * texture to decide whether a frame listener is needed.
     */
    public SurfaceTexture previewTexture;
    /**
     * Number of consecutive polls for the HUD texture; it sets the log cadence and the poll delay
     * and is reset to 0 once the texture appears.
     */
    public int openRetries;
    public final AtomicBoolean rotationPending = new AtomicBoolean(false);
    /**
     * Kept as fields so the same instances can be removed with removeCallbacks; stopRecording
     * removes attachRunnable and frameTicker.
     */
    public final DvrWorkerTask startRunnable = new DvrWorkerTask(this, 6);
    public final DvrWorkerTask attachRunnable = new DvrWorkerTask(this, 7);
    public final DvrWorkerTask frameTicker = new DvrWorkerTask(this, 8);

    public static void stopService(Context ctx) {
        // A null context is ignored rather than thrown on.
        if (ctx == null) return;
        ctx.stopService(new Intent(ctx, DvrRecordService.class));
    }

    /**
     * Requires both the licence and an enabled DVR mode. On API 26+ it goes through
     * startForegroundService, and onCreate answers that with startForeground via
     * ensureNotification.
     */
    public static void startIfEnabled(n_2 activity) {
        if (!LicenceManager.get().isMonoEyePermitted(activity)) {
            stopService(activity);
            return;
        }
        OverlaySettings s = new OverlaySettings(activity);
        if (!s.dvrMode.isEnabled()) {
            stopService(activity);
            return;
        }
        Intent i = new Intent(activity, DvrRecordService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CompatHelper.startForegroundService(activity, i);
        } else {
            activity.startService(i);
        }
    }

    /** Starts the service and asks it to reload its settings. */
    public static void startServiceForced(n_2 activity) {
        if (!LicenceManager.get().isMonoEyePermitted(activity)) {
            stopService(activity);
            return;
        }
        Intent i = new Intent(activity, DvrRecordService.class);
        i.putExtra("reload_settings", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CompatHelper.startForegroundService(activity, i);
        } else {
            activity.startService(i);
        }
    }

    /** Starts or stops the service according to the current OverlaySettings. */
    public static void startOrStop(HomeChooserActivity activity) {
        if (!LicenceManager.get().isMonoEyePermitted(activity)) {
            stopService(activity);
            return;
        }
        if (new OverlaySettings(activity).dvrMode.isEnabled()) {
            startIfEnabled(activity);
            // Two start requests reach one service instance: onCreate runs once and onStartCommand
            // runs for each request, and only the second request carries reload_settings.
            startServiceForced(activity);
        } else {
            stopService(activity);
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Both checks come before any shared state is touched, so running and liveInstance stay
        // unset when the service refuses to run.
        if (!LicenceManager.get().isMonoEyePermitted(this)) { stopSelf(); return; }
        settings = new OverlaySettings(this);
        if (!settings.dvrMode.isEnabled()) {
            stopSelf();
            return;
        }
        running.set(true);
        liveInstance.set(this);
        TelemetryState live = sharedState.get();
        sessionState = live != null ? live : new TelemetryState();

        StockTripRecorder watcher = new StockTripRecorder(this);
        tripRecorder = watcher;
        // Watcher setup: observing with a retry budget of 5, an immediate bind, then the retry
        // task 400 ms later, with any earlier pending copy removed first.
        watcher.observing = true;
        watcher.retryCount = 5;
        watcher.bindRecordService();
        Handler watcherHandler = watcher.handler;
        RetryRunnable retry = watcher.retryRunnable;
        watcherHandler.removeCallbacks(retry);
        watcherHandler.postDelayed(retry, 400L);
        // A failed registration leaves observer null, so onDestroy then skips the unregister step.
        if (watcher.observer == null) {
            watcher.observer = new RecordStateObserver(watcher, watcherHandler);
            try {
                watcher.context.getContentResolver().registerContentObserver(
                        StockTripRecorder.RECORD_STATE_URI, false, watcher.observer);
            } catch (Exception e) {
                Log.w("StockTripRec", "registerContentObserver failed", e);
                watcher.observer = null;
            }
        }
        // Called before the worker thread starts, so the foreground notification is posted without
        // waiting on camera work.
        ensureNotification();

        workerThread = new HandlerThread("monoeye_dvr");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // Handler posts run in order, so the kind-3 task completes before startRunnable runs.
        workerHandler.post(new DvrWorkerTask(this, 3));
        workerHandler.post(startRunnable);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (!LicenceManager.get().isMonoEyePermitted(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Settings are re-read on every start request, so a mode disabled since onCreate stops the
        // service here.
        settings = new OverlaySettings(this);
        if (!settings.dvrMode.isEnabled()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The reload is posted only when onCreate got as far as creating the worker handler.
        if (intent != null && intent.getBooleanExtra("reload_settings", false) && workerHandler != null) {
            workerHandler.post(new DvrWorkerTask(this, 4));
        }
        // START_STICKY lets the system recreate the service after it is killed; onCreate then
        // re-applies both checks.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        running.set(false);
        recording = false;
        // Spins until the compare-and-set succeeds, or stops once another instance has replaced
        // this one, so a newer service is never cleared.
        while (!liveInstance.compareAndSet(this, null)) {
            if (liveInstance.get() != this) break;
        }
        if (workerHandler != null) {
            // Pending tasks are dropped first, including delayed camera retries and the frame
            // ticker. The teardown task goes in next, and quitSafely still delivers it because it
            // is already due.
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler.post(new DvrWorkerTask(this, 5));
        }
        if (workerThread != null) {
            workerThread.quitSafely();
            workerThread = null;
            // These are nulled while the teardown task may still run on the worker, which is why
            // stopRecording copies workerHandler into a local before using it.
            workerHandler = null;
        }
        StockTripRecorder watcher = tripRecorder;
        if (watcher != null) {
            watcher.observing = false;
            watcher.handler.removeCallbacks(watcher.retryRunnable);
            if (watcher.observer != null) {
                try {
                    watcher.context.getContentResolver().unregisterContentObserver(watcher.observer);
                } catch (Exception ignored) {}
                watcher.observer = null;
            }
        }
        // Sent after recording was cleared, so listeners see a stopped state.
        broadcastStatus();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public final void startRecording() {
        // Any previous recorder is stopped first, so at most one VideoRecorder is active per
        // service.
        stopRecording();
        OverlaySettings s = new OverlaySettings(this);
        settings = s;
        cameraMode = s.dvrMode;
        TelemetryState live = sharedState.get();
        if (live != null) sessionState = live;
        recorder = new VideoRecorder(this, sessionState, settings);
        SurfaceTexture hudTex = DvrHudSharedState.surfaceTexture;
        int hudTexId = DvrHudSharedState.textureId;
        android.opengl.EGLContext hudCtx = DvrHudSharedState.eglContext;
        // Shared mode needs all three HUD values: a texture, a non-zero texture id and a real EGL
        // context. If any is missing, the recorder starts with its own context.
        if (hudTex != null && hudTexId != 0 && hudCtx != null && hudCtx != android.opengl.EGL14.EGL_NO_CONTEXT) {
            recorder.externalTexture = hudTex;
            recorder.externalTextureId = hudTexId;
            recorder.sharedMode = true;
            recorder.start(hudCtx, new RecordListener(this, true));
            Log.i(TAG, "recorder shared EGL rearTex=" + hudTexId);
        } else {
            recorder.start(null, new RecordListener(this, true));
            Log.w(TAG, "recorder standalone (no HUD OES share)");
        }
        // Taken from the recorder itself, so a failed start leaves recording false.
        recording = recorder.isRecording();
        broadcastStatus();
    }

    public final void stopRecording() {
        previewActive = false;
        // Read once: onDestroy clears the field on the main thread while its teardown task runs
        // this on the worker.
        final Handler worker = workerHandler;
        if (worker != null) {
            worker.removeCallbacks(frameTicker);
            worker.removeCallbacks(attachRunnable);
        }
        if (recorder != null) {
            // Failures while stopping are swallowed so that recorder is always nulled and
            // recording cleared.
            try { recorder.stop(); } catch (Throwable ignored) {}
            recorder = null;
        }
        recording = false;
    }

    /** Opens the cameras once the HUD's shared OES texture is available, retrying until it is. */
    public static void openCamerasAndStart(DvrRecordService service) {
        try {
        EGLContext hudCtx = DvrHudSharedState.eglContext;
        boolean havePipOes = DvrHudSharedState.surfaceTexture != null
                && DvrHudSharedState.textureId != 0
                && hudCtx != null
                && hudCtx != EGL14.EGL_NO_CONTEXT;
        // Polls until the HUD texture exists. Retries 1 to 39 wait 50 ms, later ones 200 ms, and
        // the log line fires on retry 1 and on every 20th.
        if (!havePipOes) {
            int tries = ++service.openRetries;
            if (tries == 1 || tries % 20 == 0) {
                Log.i(TAG, "waiting for HUD OES (" + service.openRetries + ")");
            }
            Handler handler = service.workerHandler;
            if (handler != null) {
                long delay = service.openRetries < 40 ? 50L : 200L;
                handler.postDelayed(new DvrWorkerTask(service, 9), delay);
            }
            return;
        }
        service.openRetries = 0;
        service.releaseCameras();
        service.stopRecording();

        // With one camera both ids are 0: it is opened as the rear camera and the front is skipped
        // below. With two or more cameras, id 0 is front and id 1 is rear. With none, both ids are
        // -1.
        int frontId = Camera.getNumberOfCameras() > 0 ? 0 : -1;
        int rearId = -1;
        int count = Camera.getNumberOfCameras();
        if (count > 0) {
            rearId = count > 1 ? 1 : 0;
        }
        if (frontId < 0 && rearId < 0) {
            lastError = "No cameras";
            service.broadcastStatus();
            return;
        }

        // The recorder has to run before the cameras open, because the rear camera previews into
        // its externalTexture and the front camera into its inputTexture.
        service.startRecording();
        if (service.recorder == null || !service.recorder.isRecording()) {
            lastError = "Recorder failed";
            service.broadcastStatus();
            return;
        }
        SurfaceTexture rearTexture = service.recorder.externalTexture;
        // configureCameraPreview throws on a null texture or when no preview size is offered; the
        // catch below handles that.
        configureCameraPreview(service.secondaryCamera = openCamera(rearId), false, rearTexture);
        service.previewTexture = rearTexture;
        if (frontId >= 0 && frontId != rearId) {
            configureCameraPreview(service.primaryCamera = openCamera(frontId), true, service.recorder.inputTexture);
        } else {
            service.primaryCamera = null;
        }
        if (service.recorder != null && service.workerHandler != null) {
            SurfaceTexture rearTex = service.recorder.externalTexture;
            // A frame listener is installed only when the recorder's rear texture differs from the
            // one recorded in previewTexture.
            if (rearTex != null && (service.previewTexture == null || rearTex != service.previewTexture)) {
                rearTex.setOnFrameAvailableListener(new FrameListener(0, service), service.workerHandler);
            }
        }
        service.previewActive = true;
        service.workerHandler.post(service.attachRunnable);
        service.workerHandler.removeCallbacks(service.frameTicker);
        // The first frame tick comes after 250 ms when a rear preview texture is set, otherwise
        // after 66 ms.
        service.workerHandler.postDelayed(service.frameTicker, service.previewTexture != null ? 250L : 66L);
        lastError = "";
        service.broadcastStatus();
        } catch (Throwable t) {
            Log.e(TAG, "openCamerasAndStart", t);
            lastError = t.getClass().getSimpleName();
            recording = false;
            service.previewTexture = null;
            service.releaseCameras();
            service.stopRecording();
            service.broadcastStatus();
            if (service.workerHandler != null) {
                service.workerHandler.postDelayed(new DvrWorkerTask(service, 0), 1500L);
            }
        }
    }

    /** Starts a new recorder segment once the current one has run for {@link #SEGMENT_MS}. */
    public static void rotateSegment(DvrRecordService service) {
        VideoRecorder current = service.recorder;
        if (current == null || !current.isRecording()) return;
        // Example: a segment started 300000 ms ago or earlier meets SEGMENT_MS and rotates; a
        // younger one returns unchanged.
        long elapsed = current.isRecording() ? SystemClock.elapsedRealtime() - current.startedAtMs : 0L;
        if (elapsed < SEGMENT_MS) return;
        EGLContext hudCtx = DvrHudSharedState.eglContext;
        SurfaceTexture hudTex = DvrHudSharedState.surfaceTexture;
        boolean havePipOes = hudTex != null
                && DvrHudSharedState.textureId != 0
                && hudCtx != null
                && hudCtx != EGL14.EGL_NO_CONTEXT;
        // Without the HUD texture nothing is stopped and the method simply returns, so the check
        // runs again on the next call.
        if (!havePipOes) {
            Log.w(TAG, "segment rotate deferred \u2014 no HUD OES");
            return;
        }
        // Previews are stopped before the old recorder stops, so no frames arrive at textures that
        // are going away.
        try {
            if (service.primaryCamera != null) service.primaryCamera.stopPreview();
        } catch (Throwable ignored) {}
        try {
            if (service.secondaryCamera != null) service.secondaryCamera.stopPreview();
        } catch (Throwable ignored) {}
        try { service.recorder.stop(); } catch (Throwable ignored) {}
        TelemetryState live = sharedState.get();
        if (live != null) service.sessionState = live;
        service.recorder = new VideoRecorder(service, service.sessionState, service.settings);
        SurfaceTexture tex = DvrHudSharedState.surfaceTexture;
        int texId = DvrHudSharedState.textureId;
        EGLContext ctx = DvrHudSharedState.eglContext;
        VideoRecorder next = service.recorder;
        // Shared mode here depends only on the texture and its id. The HUD context is passed to
        // start in either case.
        boolean shared = tex != null && texId != 0;
        next.sharedMode = shared;
        if (shared) {
            next.externalTexture = tex;
            next.externalTextureId = texId;
        }
        service.recorder.start(ctx, new RecordListener(service, false));
        recording = service.recorder.isRecording();
        // If the new recorder did not start, the cameras stay stopped and previewTexture keeps its
        // old value.
        if (!recording) return;
        service.previewTexture = tex;
        // Point the running cameras at the new recorder's textures.
        if (service.recorder != null) {
            try {
                Camera rear = service.secondaryCamera;
                if (rear != null) {
                    SurfaceTexture rearTex = service.recorder.externalTexture;
                    if (rearTex != null) {
                        rear.setPreviewTexture(rearTex);
                        service.secondaryCamera.startPreview();
                    }
                }
                Camera front = service.primaryCamera;
                if (front != null) {
                    SurfaceTexture frontTex = service.recorder.inputTexture;
                    if (frontTex != null) {
                        front.setPreviewTexture(frontTex);
                        service.primaryCamera.startPreview();
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "reattachCameraSurfaces", t);
                lastError = "reattach:" + t.getClass().getSimpleName();
            }
        }
        if (service.recorder != null && service.workerHandler != null) {
            SurfaceTexture rearTex = service.recorder.externalTexture;
            if (rearTex != null && (service.previewTexture == null || rearTex != service.previewTexture)) {
                rearTex.setOnFrameAvailableListener(new FrameListener(0, service), service.workerHandler);
            }
        }
    }

    /** Applies the current PiP layout to the recorder according to which cameras are open. */
    public static void applyCameraRoute(DvrRecordService service) {
        VideoRecorder rec = service.recorder;
        // Nothing to route unless a recorder is running and at least one camera is open.
        if (rec == null || !rec.isRecording()
                || (service.secondaryCamera == null && service.primaryCamera == null)) {
            return;
        }
        OverlaySettings s = service.settings;
        PipLayout mode = s != null ? s.dvrMode : PipLayout.FRONT_MAIN_REAR_PIP;
        // cameraMode is updated even when the layout turns out to be disabled and no route is set.
        cameraMode = mode;
        if (!mode.isEnabled()) return;
        boolean hasPrimary = service.primaryCamera != null;
        boolean hasSecondary = service.secondaryCamera != null;
        // Rear-only and rear-main layouts need the secondary (rear) camera. Every other enabled
        // layout prefers the primary camera and falls back to the secondary one alone.
        if (mode == PipLayout.REAR_ONLY) {
            if (hasSecondary) service.recorder.setCameraRoute(true, false);
        } else if (mode == PipLayout.REAR_MAIN_FRONT_PIP) {
            if (hasSecondary) service.recorder.setCameraRoute(true, hasPrimary);
        } else if (hasPrimary) {
            service.recorder.setCameraRoute(false, hasSecondary);
        } else if (hasSecondary) {
            service.recorder.setCameraRoute(true, false);
        }
    }

    /** Opens the camera through the legacy HAL when available. */
    public static Camera openCamera(int id) {
        try {
            // Looks up the openLegacy(int, int) method by reflection; any failure, including its
            // absence, falls back to Camera.open.
            java.lang.reflect.Method m = Camera.class.getMethod("openLegacy", int.class, int.class);
            return (Camera) m.invoke(null, id, 256);
        } catch (Throwable ignored) {
            return Camera.open(id);
        }
    }

    public static void configureCameraPreview(Camera cam, boolean frontFacing,
            SurfaceTexture previewTexture) throws IOException {
        if (previewTexture == null) {
            throw new IllegalStateException("Missing OES SurfaceTexture for " +
                    (frontFacing ? "front" : "rear"));
        }
        Camera.Parameters p = cam.getParameters();
        List<Camera.Size> sizes = p.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) throw new IllegalStateException("No preview sizes");
        Camera.Size size = null;
        // Preview size preference is 1920x1080, then 1280x720, then whichever size the camera
        // lists first.
        for (Camera.Size candidate : sizes) {
            if (candidate.width == 1920 && candidate.height == 1080) { size = candidate; break; }
        }
        if (size == null) {
            for (Camera.Size candidate : sizes) {
                if (candidate.width == 1280 && candidate.height == 720) { size = candidate; break; }
            }
        }
        if (size == null) size = sizes.get(0);
        p.setPreviewSize(size.width, size.height);
        p.setPreviewFormat(ImageFormat.NV21);
        // Tuner changes go into the same Parameters object, so they take effect together with the
        // size and format in one setParameters call.
        CameraTuner.applyBase(p);
        CameraTuner.applyExtras(p);
        cam.setParameters(p);
        cam.setPreviewCallbackWithBuffer(null);
        cam.setDisplayOrientation(0);
        cam.setPreviewTexture(previewTexture);
        cam.startPreview();
    }

    public final void releaseCameras() {
        // Each camera is released in its own try, so a failure on one still releases the other;
        // both fields are nulled either way.
        if (primaryCamera != null) {
            try {
                primaryCamera.setPreviewCallbackWithBuffer(null);
                primaryCamera.stopPreview();
                primaryCamera.release();
            } catch (Throwable ignored) {}
        }
        if (secondaryCamera != null) {
            try {
                secondaryCamera.setPreviewCallbackWithBuffer(null);
                secondaryCamera.stopPreview();
                secondaryCamera.release();
            } catch (Throwable ignored) {}
        }
        primaryCamera = null;
        secondaryCamera = null;
    }

    private void ensureNotification() {
        // Channels exist only on API 26+, where the builder comes from CompatHelper; older
        // versions use the plain builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = CompatHelper.createChannel();
            CompatHelper.configureChannel(ch);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? CompatHelper.createBuilder(this)
                : new Notification.Builder(this);
        startForeground(NOTIF_ID, b.setContentTitle("MonoEYE DVR")
                .setContentText("Recording")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setOngoing(true)
                .build());
    }

    public final void broadcastStatus() {
        Intent i = new Intent(ACTION_STATUS);
        i.setPackage(getPackageName());
        // Reported as recording only when the flag is set and the recorder confirms it.
        boolean rec = recording && recorder != null && recorder.isRecording();
        i.putExtra("recording", rec);
        i.putExtra("elapsed_ms", recording && recordStartMs != 0 ? SystemClock.elapsedRealtime() - recordStartMs : 0L);
        i.putExtra("mode", cameraMode.name());
        i.putExtra("path", outputPath);
        i.putExtra("error", lastError);
        sendBroadcast(i);
        // Writes the reported value back, so the static flag always ends up matching the recorder
        // after a broadcast.
        recording = i.getBooleanExtra("recording", false);
    }

}
