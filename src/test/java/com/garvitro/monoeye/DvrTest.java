/*
 * Tests the camera preview, DVR recording and the app's links to the stock recorder. Each test
 * starts the gated app through BehindGate with two fake cameras. Where Robolectric has no GL
 * thread, the tests run the renderer's onSurfaceCreated themselves. Robolectric records started
 * services without running them, so the DVR service is built by hand from the recorded intent.
 * Timing is driven by idling the main looper, and tick() moves it forward in 50 ms steps so worker
 * threads that poll the clock make progress. DvrHudSharedState and DvrRecordService.running are
 * static, so @Before resets them between tests.
 */
package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Camera preview and DVR (issue 8), behind the licence gate. Robolectric plays the cameras
 * (ShadowCamera), the encoder and muxer (ShadowMediaCodec, ShadowMediaMuxer) and EGL; the tests
 * play the HUD view's GL thread, which Robolectric does not run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BehindGate.class, instrumentedPackages = "com.garvitro.monoeye.licence")
public class DvrTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void twoCameras() {
        // Two camera infos make ids 0 and 1 available, so the preview's choice of the second
        // camera can be checked.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // Static shared state left by an earlier test would change whether the preview shares its
        // texture.
        DvrHudSharedState.detach();
        DvrRecordService.running.set(false);
    }

    /**
     * Each code is sent as a down and up pair, and the looper is idled after each so the screen's
     * reaction lands before the next key.
     */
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
        // mRenderer is a private field of GLSurfaceView, reached by reflection because the
        // renderer is not otherwise exposed.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(controller.session, "mRenderer");
        renderer.onSurfaceCreated(null, null);
    }

    /**
     * Drains the shadow's queue of started or stopped service intents and reports whether any
     * targeted the given class. It empties the queue, so a second call sees only intents recorded
     * after the first.
     */
    static boolean started(Application app, Class<?> service, boolean stopped) {
        boolean found = false;
        for (Intent i; (i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null; ) {
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(service.getName());
        }
        return found;
    }

    /** Runs the main looper 50 ms at a time, so the app's worker threads see the clock go on. */
    static boolean tick(BooleanSupplier condition) {
        // Each poll first idles 50 ms of looper time, then tests the condition, up to the 5000
        // limit passed to idleUntil.
        return Screen.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, 5000);
    }

    @Test
    public void previewOpensTheCameraIntoTheRendererTextureAndFollowsTheActivity() {
        // DVR switched off earlier: the start applies it, and the preview owns the camera.
        saveDvrMode(PipLayout.OFF);
        MainActivity a = BehindGate.start();
        LegacyCameraPreviewController pc = a.cameraPreview.previewController;
        // With DVR off, the preview does not share its camera with the DVR service.
        assertFalse(pc.dvrShared);
        glSurfaceCreated(pc);
        assertTrue(Screen.idleUntil(() -> pc.camera != null && shadowOf(pc.camera).isPreviewing(), 5000));
        // The second of two cameras; of the shadow's 320x240 and 640x480 the one nearer 16:9 and 1280x720.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Of the shadow's two sizes, 320x240 is the one chosen.
        assertEquals(320, pc.previewWidth);
        // An unshared preview leaves the shared texture id at 0.
        assertEquals(0, DvrHudSharedState.textureId);

        Camera first = pc.camera;
        // Pausing must release the camera and clear the field, and resuming must open a new
        // preview.
        BehindGate.controller.pause();
        assertTrue(Screen.idleUntil(() -> shadowOf(first).isReleased() && pc.camera == null, 5000));
        BehindGate.controller.resume();
        assertTrue(Screen.idleUntil(() -> pc.camera != null && shadowOf(pc.camera).isPreviewing(), 5000));

        // The camera reports an error: it is released and opened again a second later.
        Camera c = pc.camera;
        // The error callback is private inside Camera, so reflection is the only way to fire it.
        Camera.ErrorCallback onError = ReflectionHelpers.getField(c, "mErrorCallback");
        onError.onError(Camera.CAMERA_ERROR_SERVER_DIED, c);
        assertTrue(shadowOf(c).isReleased());
        // One second of looper time reaches the scheduled reopen, and the new camera must differ
        // from the released one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Screen.idleUntil(() -> pc.camera != null && pc.camera != c && shadowOf(pc.camera).isPreviewing(), 5000));

        // The three pairs pin the choice: 1280x720 beats 1920x1080 when both are 16:9, and a 16:9
        // size beats the 4:3 one in both mixed pairs.
        assertEquals(1280, pc.chooseSize(Arrays.asList(c.new Size(1920, 1080), c.new Size(1280, 720))).width);
        assertEquals(1920, pc.chooseSize(Arrays.asList(c.new Size(640, 480), c.new Size(1920, 1080))).width);
        assertEquals(1024, pc.chooseSize(Arrays.asList(c.new Size(1280, 960), c.new Size(1024, 576))).width);
    }

    @Test
    public void dvrRowStartsTheServiceWhichRecordsSegmentsUnderTheRecBadge() {
        MainActivity a = BehindGate.start();
        openSettings(a);
        // Cleared so that the next recorded start is the one the DVR row's select causes.
        shadowOf(app).clearStartedServices();
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // One select on the row turns DVR from its default to REAR_MAIN_FRONT_PIP.
        assertEquals(PipLayout.REAR_MAIN_FRONT_PIP, new OverlaySettings(a).dvrMode);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DvrRecordService.class.getName(), start.getComponent().getClassName());
        // Built from the recorded intent, because Robolectric only records startService calls.
        ServiceController<DvrRecordService> sc = Robolectric.buildService(DvrRecordService.class, start).create().startCommand(0, 1);
        DvrRecordService s = sc.get();
        // The service must mark itself running and post a foreground notification.
        assertTrue(DvrRecordService.running.get() && shadowOf(s).getLastForegroundNotification() != null);
        // Its worker waits for the texture of the HUD preview that the start built, and shares it.
        assertTrue(Screen.idleUntil(() -> s.openRetries > 0, 5000));
        assertFalse(DvrRecordService.recording);
        LegacyCameraPreviewController pc = a.cameraPreview.previewController;
        assertTrue(pc.dvrShared);
        glSurfaceCreated(pc);
        // Only once the surface exists does the worker start recording, and tick() gives its
        // thread clock time to get there.
        assertTrue(tick(() -> a.hudView.state.recording && s.previewActive));
        File segment = new File(DvrRecordService.outputPath);
        assertTrue(segment.getName(), segment.exists() && segment.getName().startsWith("dvr_"));
        Camera rear = s.secondaryCamera;
        assertTrue(shadowOf(rear).isPreviewing() && shadowOf(s.primaryCamera).isPreviewing());

        // After 5 minutes the frame ticker cuts a new segment; the elapsed time runs on.
        long startMs = DvrRecordService.recordStartMs;
        // Moving the system clock five minutes ahead is enough for the ticker to start a new
        // segment file.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertTrue(tick(() -> !segment.getPath().equals(DvrRecordService.outputPath)));
        assertTrue(s.recorder.isRecording() && new File(DvrRecordService.outputPath).exists());
        // recordStartMs is unchanged across segments, so the shown elapsed time does not reset.
        assertEquals(startMs, DvrRecordService.recordStartMs);

        // Stop: the row on to REAR_ONLY, then OFF, which stops the service.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PipLayout.OFF, a.settings.dvrMode);
        assertTrue(started(app, DvrRecordService.class, true));
        File last = new File(DvrRecordService.outputPath);
        // Destroying the service releases the cameras and the recorder. The empty last segment is
        // then deleted.
        sc.destroy();
        // Robolectric's encoder writes no frames, so the segment is empty and dropped.
        assertTrue(Screen.idleUntil(() -> s.recorder == null && shadowOf(rear).isReleased() && !last.exists(), 5000));
        assertFalse(a.hudView.state.recording || DvrRecordService.recording);
        assertFalse(a.cameraPreview.previewController.dvrShared);
    }

    /** Issue 16: a start with every permission granted and no pause/resume has the status receivers. */
    @Test
    public void statusBroadcastsReachTheHudFromTheStart() {
        MainActivity a = BehindGate.start();
        // The broadcast is limited to the app's package and carries recording=true. The HUD badge
        // follows it once the looper runs.
        app.sendBroadcast(new Intent("com.monoeye.app.DVR_STATUS").setPackage(app.getPackageName()).putExtra("recording", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.hudView.state.recording);
        // The voice phrase used here must switch DVR off and clear the badge, as the asserts below
        // require.
        VoiceTest.heard(app, "стоп запись");
        assertEquals(PipLayout.OFF, new OverlaySettings(a).dvrMode);
        assertFalse(a.hudView.state.recording);
        // "начать запись" picks a PiP layout again and starts the service.
        VoiceTest.heard(app, "начать запись");
        assertEquals(PipLayout.FRONT_MAIN_REAR_PIP, new OverlaySettings(a).dvrMode);
        assertTrue(started(app, DvrRecordService.class, false));
        // A later pause and resume unregister and register the receivers once each.
        Intent status = new Intent("com.monoeye.app.DVR_STATUS");
        BehindGate.controller.pause();
        // Receivers are counted by intent action: none while paused, and exactly one after resume,
        // so resume does not register a duplicate.
        assertTrue(shadowOf(app).getReceiversForIntent(status).isEmpty());
        BehindGate.controller.resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(status).size());
    }

    @Test
    public void finishedSegmentGetsItsThumbnail() throws Exception {
        File video = new File(app.getFilesDir(), "dvr_1.mp4");
        // The shadow retriever returns a 1920x1080 frame at time 1 for this path, so a thumbnail
        // can be made without a real video.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        // onFinished is called directly with a null first argument and false, with no recording
        // behind it.
        new RecordListener(null, false).onFinished(video);
        // The thumbnail keeps the video's base name, with a jpeg extension, under videoThumb.
        File thumb = new File(app.getFilesDir(), "videoThumb/dvr_1.jpeg");
        assertTrue(Screen.idleUntil(() -> thumb.length() > 0, 5000));
    }

    /** The stock recorder's state, as its provider would report it. */
    public static final class StockState extends ContentProvider {
        /**
         * Static, so the test can change the reported state between queries.
         */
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
        // Giving the component a Binder lets bindService connect. Each unbind the app makes then
        // shows up in the shadow's unbound list.
        shadowOf(app).setComponentNameAndServiceForBindService(stock, new Binder());
        // The provider is registered under the authority of RECORD_STATE_URI, so the app's queries
        // reach StockState.
        Robolectric.setupContentProvider(StockState.class, StockTripRecorder.RECORD_STATE_URI.getAuthority());
        StockState.recording = 1;
        // DVR switched off: the start binds the stock record service once and lets it go when connected.
        saveDvrMode(PipLayout.OFF);
        MainActivity a = BehindGate.start();
        // After the start, one connection has been unbound and none stays bound.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // The DVR service binds it at its start and six times more while the stock app records.
        openSettings(a);
        shadowOf(app).clearStartedServices();
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Robolectric.buildService(DvrRecordService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 1 unbind from the start, 1 at the DVR service's start and 6 more in 5 seconds make 8.
        assertEquals(8, shadowOf(app).getUnboundServiceConnections().size());
        // And when the stock recorder's state changes, at most once in 800 ms, only while it records.
        ContentResolver resolver = app.getContentResolver();
        // Two changes in quick succession add one bind, and a third change 800 ms later adds
        // another, taking the count from 8 to 10.
        resolver.notifyChange(StockTripRecorder.RECORD_STATE_URI, null);
        resolver.notifyChange(StockTripRecorder.RECORD_STATE_URI, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        resolver.notifyChange(StockTripRecorder.RECORD_STATE_URI, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(10, shadowOf(app).getUnboundServiceConnections().size());
        StockState.recording = 0;
        // With recording now 0, a change adds no bind and the count stays 10.
        resolver.notifyChange(StockTripRecorder.RECORD_STATE_URI, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** The DVR mode as the settings row saves it. */
    static void saveDvrMode(PipLayout mode) {
        // Saves through OverlaySettings, so BehindGate.start reads the mode the settings row would
        // have stored.
        OverlaySettings settings = new OverlaySettings(RuntimeEnvironment.getApplication());
        settings.dvrMode = mode;
        settings.saveDvrMode();
    }
}
