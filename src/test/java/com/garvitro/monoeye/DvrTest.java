package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Camera preview and DVR (issue 8), begun behind the licence gate. Robolectric plays the cameras
 * (ShadowCamera), the encoder and muxer (ShadowMediaCodec, ShadowMediaMuxer) and EGL; the tests
 * play the HUD view's GL thread, which Robolectric does not run.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void twoCameras() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        DvrHudSharedState.detach();
    }

    /** Behind the gate, with the preview holder that kind 6 builds and the receivers of a resume. */
    static MainActivity start() {
        // Notifications were allowed earlier, so no permission dialog of the start is left open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = BehindGate.start();
        DvrRecordService.sharedState.set(a.dialogState);
        a.dvrListener = new CameraPreviewHolder(a, a, a.previewContainer, a.dialogState, a.settings, a);
        BehindGate.controller.pause().resume();
        return a;
    }

    static void key(MainActivity a, int... codes) {
        for (int code : codes) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** From the camera screen to the settings root: radial menu, its second item, select. */
    static void openSettings(MainActivity a) {
        key(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ScreenMode.SETTINGS, a.currentScreen);
    }

    /** The HUD view's GL thread creates its surface: the renderer makes the camera texture. */
    static void glSurfaceCreated(LegacyCameraPreviewController controller) {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(controller.session, "mRenderer");
        renderer.onSurfaceCreated(null, null);
    }

    static boolean started(Application app, Class<?> service, boolean stopped) {
        boolean found = false;
        for (Intent i; (i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null; ) {
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(service.getName());
        }
        return found;
    }

    @Test
    public void previewOpensTheCameraIntoTheRendererTextureAndFollowsTheActivity() {
        MainActivity a = start();
        a.settings.dvrMode = PipLayout.OFF;
        // Kind 6 posts action 3, which applies the DVR mode; with DVR off the preview owns the camera.
        a.uiHandler.post(new MainActivityTask(a, 3));
        shadowOf(Looper.getMainLooper()).idle();
        LegacyCameraPreviewController pc = a.dvrListener.previewController;
        glSurfaceCreated(pc);
        assertTrue(Screen.idleUntil(() -> pc.camera != null && shadowOf(pc.camera).isPreviewing(), 5000));
        // The second of two cameras; of the shadow's 320x240 and 640x480 the one nearer 16:9 and 1280x720.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(320, pc.previewWidth);
        assertEquals(0, DvrHudSharedState.textureId);

        Camera first = pc.camera;
        BehindGate.controller.pause();
        assertTrue(Screen.idleUntil(() -> shadowOf(first).isReleased() && pc.camera == null, 5000));
        BehindGate.controller.resume();
        assertTrue(Screen.idleUntil(() -> pc.camera != null && shadowOf(pc.camera).isPreviewing(), 5000));

        // The camera reports an error: it is released and opened again a second later.
        Camera c = pc.camera;
        Camera.ErrorCallback onError = ReflectionHelpers.getField(c, "mErrorCallback");
        onError.onError(Camera.CAMERA_ERROR_SERVER_DIED, c);
        assertTrue(shadowOf(c).isReleased());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Screen.idleUntil(() -> pc.camera != null && pc.camera != c && shadowOf(pc.camera).isPreviewing(), 5000));

        assertEquals(1280, pc.chooseSize(Arrays.asList(c.new Size(1920, 1080), c.new Size(1280, 720))).width);
        assertEquals(1920, pc.chooseSize(Arrays.asList(c.new Size(640, 480), c.new Size(1920, 1080))).width);
        assertEquals(1024, pc.chooseSize(Arrays.asList(c.new Size(1280, 960), c.new Size(1024, 576))).width);
    }

    @Test
    public void dvrRowStopsAtTheGateAndTheWorkerRecordsSegmentsUnderTheRecBadge() {
        MainActivity a = start();
        openSettings(a);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PipLayout.REAR_MAIN_FRONT_PIP, new OverlaySettings(a).dvrMode);
        // No licence: the service is stopped rather than started, and refuses in onCreate too.
        assertFalse(started(app, DvrRecordService.class, false));
        assertTrue(started(app, DvrRecordService.class, true));
        ServiceController<DvrRecordService> sc = Robolectric.buildService(DvrRecordService.class).create();
        DvrRecordService s = sc.get();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(DvrRecordService.running.get());

        // Past the gate: the worker step that onCreate posts, on a handler of the test's.
        s.workerHandler = new Handler(Looper.getMainLooper());
        s.workerHandler.post(s.startRunnable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(DvrRecordService.recording);
        assertTrue(s.openRetries > 1);
        // The DVR shares the HUD preview's texture once its GL surface exists.
        LegacyCameraPreviewController pc = a.dvrListener.previewController;
        assertTrue(pc.holdsLock);
        glSurfaceCreated(pc);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(DvrRecordService.recording);
        assertTrue(a.hudView.state.dirty);
        File segment = new File(DvrRecordService.outputPath);
        assertTrue(segment.getName(), segment.exists() && segment.getName().startsWith("dvr_"));
        Camera rear = s.secondaryCamera;
        assertTrue(shadowOf(rear).isPreviewing() && shadowOf(s.primaryCamera).isPreviewing());

        // After 5 minutes the frame ticker cuts a new segment; the elapsed time runs on.
        VideoRecorder firstRecorder = s.recorder;
        long startMs = DvrRecordService.recordStartMs;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(firstRecorder, s.recorder);
        assertTrue(s.recorder.isRecording() && new File(DvrRecordService.outputPath).exists());
        assertEquals(startMs, DvrRecordService.recordStartMs);

        // Stop: the row on to REAR_ONLY, then OFF, which stops the service.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PipLayout.OFF, a.settings.dvrMode);
        assertTrue(started(app, DvrRecordService.class, true));
        segment = new File(DvrRecordService.outputPath);
        sc.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.hudView.state.dirty || DvrRecordService.recording);
        assertTrue(s.recorder == null && shadowOf(rear).isReleased());
        // Robolectric's encoder writes no frames, so the segment is empty and dropped.
        assertFalse(segment.exists());
        assertFalse(a.dvrListener.previewController.holdsLock);

        // Voice "dvr.start" picks a PiP layout again and takes the same path to the gate.
        app.sendBroadcast(new Intent("com.monoeye.app.VOSK_ASR_STATUS").setPackage(app.getPackageName())
                .putExtra("sessionEnd", true).putExtra("final", "начать запись"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PipLayout.FRONT_MAIN_REAR_PIP, new OverlaySettings(a).dvrMode);
        assertTrue(started(app, DvrRecordService.class, true));
    }

    @Test
    public void finishedSegmentGetsItsThumbnail() throws Exception {
        File video = new File(app.getFilesDir(), "dvr_1.mp4");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        new RecordListener(null, false).onFinished(video);
        File thumb = new File(app.getFilesDir(), "videoThumb/dvr_1.jpeg");
        assertTrue(Screen.idleUntil(() -> thumb.length() > 0, 5000));
    }

    /** The stock recorder's state, as its provider would report it. */
    public static final class StockState extends ContentProvider {
        static int recording;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"recording"});
            cursor.addRow(new Object[]{recording});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void stockRecorderIsNudgedWhileItRecords() {
        ComponentName stock = new ComponentName("com.vidoar.launcher", "com.vidoar.launcher.service.RecordService");
        shadowOf(app).setComponentNameAndServiceForBindService(stock, new Binder());
        // DVR switched off: the stock record service is bound once and let go when connected.
        MainActivity a = start();
        a.settings.dvrMode = PipLayout.OFF;
        a.toggleDvrRecording();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // While the DVR runs: retries and the state observer bind again only while the stock app records.
        Robolectric.setupContentProvider(StockState.class, StockTripRecorder.RECORD_STATE_URI.getAuthority());
        StockTripRecorder rec = new StockTripRecorder(app);
        rec.observing = true;
        rec.retryCount = 1;
        StockState.recording = 1;
        rec.handler.post(rec.retryRunnable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, shadowOf(app).getUnboundServiceConnections().size());
        RecordStateObserver observer = new RecordStateObserver(rec, rec.handler);
        observer.onChange(false);
        observer.onChange(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        observer.onChange(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // The second change fell within the 800 ms debounce.
        assertEquals(5, shadowOf(app).getUnboundServiceConnections().size());
        StockState.recording = 0;
        observer.onChange(false);
        rec.retryCount = 1;
        rec.retryRunnable.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, shadowOf(app).getUnboundServiceConnections().size());
    }
}
