package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import app.async.TaskRunnable;
import app.base64url.MultiTaskRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import server.LocalFileServer;

/** Voice commands (issue 11): start by SELECT, the session, the model download, the commands. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static final String ZIP = "models/vosk-model-small-ru-0.22.zip";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStatics() {
        VoskAsrService.LISTENING.set(false);
        VoskAsrService.CANCELLED.set(false);
        ScreencastService.RUNNING.set(false);
        VoskModelManager.model = null;
        VoskModelManager.downloading.set(false);
        VoskModelManager.warmingUp.set(false);
        NowPlayingController.attachController(null);
        NowPlayingController.pausedController = null;
        NowPlayingController.context = null;
        System.clearProperty("monoeye.host.models-primary.example");
        System.clearProperty("monoeye.host.models-mirror.example");
    }

    // ---- Job 1: SELECT on the camera screen starts a session, SELECT again stops it ----

    @Test
    public void selectAsksForAVoiceSessionTheLicenceRefusesAndSelectAgainStopsIt() {
        MainActivity a = BehindGate.start();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowApp.clearStartedServices();
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(shadowApp.peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(a.voiceActive);
        // Behind the gate the licence check in ActivityTask refuses: the service is told to stop.
        Intent refused = shadowApp.getNextStartedService();
        assertEquals(VoskAsrService.class.getName(), refused.getComponent().getClassName());
        assertEquals(VoskAsrService.ACTION_STOP, refused.getAction());
        assertFalse(refused.getBooleanExtra(VoskAsrService.EXTRA_CANCEL, true));
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(a.voiceActive);
        Intent stop = shadowApp.getNextStartedService();
        assertEquals(VoskAsrService.ACTION_STOP, stop.getAction());
        assertTrue(stop.getBooleanExtra(VoskAsrService.EXTRA_CANCEL, false));
    }

    @Test
    public void voiceStartGuards() {
        MainActivity a = BehindGate.start();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.clearStartedServices();
        // No RECORD_AUDIO: voice mode goes off and the app's settings page opens.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(a.voiceActive);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowApp.peekNextStartedService());
        // A second SELECT within 350 ms is the horn, not voice.
        shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(a.voiceActive);
        // A running screencast keeps the microphone: nothing is started.
        ScreencastService.RUNNING.set(true);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(a.voiceActive);
        assertNull(shadowApp.peekNextStartedService());
        // The service itself refuses a start without a licence: it stops without going foreground.
        VoskAsrService s = Robolectric.buildService(VoskAsrService.class,
                new Intent(app, VoskAsrService.class).setAction("start")).create().startCommand(0, 1).get();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(shadowOf(s).getLastForegroundNotification());
        assertFalse(VoskAsrService.LISTENING.get());
    }

    // ---- Job 2: the session (MultiTaskRunnable kind 15, the service's worker) ----

    @Test
    public void sessionPausesMusicRoutesTheHeadsetListensAndResumes() throws Exception {
        installModel();
        // Prewarmed at the start (kind 6): the session then uses the loaded model.
        VoskModelManager.prewarm(app);
        assertTrue(Screen.idleUntil(() -> !VoskModelManager.warmingUp.get(), 5000));
        assertNotNull(VoskModelManager.model);
        MediaController player = player();
        headset(true);
        VoskAsrService s = Robolectric.setupService(VoskAsrService.class);
        VoskAsrService.LISTENING.set(true);
        new MultiTaskRunnable(15, s).run();
        List<Bundle> st = statuses();
        assertEquals(3, st.size());
        assertTrue(st.get(1).getBoolean("listening"));
        // The capture loop's licence check ends the session as a normal finish.
        Bundle end = st.get(2);
        assertTrue(end.getBoolean("sessionEnd"));
        assertFalse(end.getBoolean("cancelled"));
        assertNull(end.getString("error"));
        assertPausedThenResumed(player);
        assertNull(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getCommunicationDevice());
        assertNull(s.recognizer);
        assertTrue(shadowOf(s).isStoppedBySelf());
        // Android 14 lets it go foreground only as a microphone service declared so.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, VoskAsrService.class), 0).getForegroundServiceType());
    }

    @Test
    public void sessionErrorsAndCancel() throws Exception {
        installModel();
        MediaController player = player();
        headset(false);
        // Bluetooth chosen, no headset: the error is published and the paused music resumes.
        VoskAsrService s = Robolectric.setupService(VoskAsrService.class);
        VoskAsrService.LISTENING.set(true);
        new MultiTaskRunnable(15, s).run();
        Bundle end = last(statuses());
        assertEquals("Bluetooth-гарнитура не подключена", end.getString("error"));
        assertTrue(end.getBoolean("sessionEnd"));
        assertPausedThenResumed(player);
        // The glasses' own microphone needs no headset; a stop request ends it as cancelled.
        shadowOf(app).clearBroadcastIntents();
        s = Robolectric.setupService(VoskAsrService.class);
        s.micSource = MicSource.BUILT_IN;
        VoskAsrService.LISTENING.set(true);
        VoskAsrService.CANCELLED.set(true);
        new MultiTaskRunnable(15, s).run();
        List<Bundle> st = statuses();
        assertTrue(st.get(1).getBoolean("listening"));
        assertTrue(last(st).getBoolean("cancelled"));
        assertNull(last(st).getString("error"));
    }

    // ---- Job 3: the model download (TaskRunnable kind 16) ----

    @Test
    public void missingModelIsDownloadedFromTheMirrorAndFailsTheHashCheck() throws Exception {
        File root = tmp.newFolder("hosts");
        zip(new File(root, "mirror/" + ZIP), 30 << 20);
        try (LocalFileServer server = new LocalFileServer(root)) {
            System.setProperty("monoeye.host.models-primary.example", server.url() + "/primary");
            System.setProperty("monoeye.host.models-mirror.example", server.url() + "/mirror");
            VoskAsrService s = Robolectric.setupService(VoskAsrService.class);
            s.micSource = MicSource.BUILT_IN;
            VoskAsrService.LISTENING.set(true);
            new MultiTaskRunnable(15, s).run();
            assertEquals("модель распознавания загружается", last(statuses()).getString("error"));
            assertTrue(Screen.idleUntil(() -> !VoskModelManager.downloading.get(), 30000));
        }
        File models = new File(app.getFilesDir(), "models");
        assertFalse(new File(models, "vosk-model-small-ru-0.22.zip.part").exists());
        assertFalse(new File(models, "vosk-model-small-ru-0.22").exists());
    }

    @Test
    public void modelDownloadRejectsWhatItCannotVerify() throws Exception {
        File root = tmp.newFolder("hosts");
        List<String> errors = new ArrayList<>();
        CameraCallback callback = new CameraCallback() {
            @Override
            public void onFinished() {
                errors.add("finished");
            }

            @Override
            public void onError(String error) {
                errors.add(error);
            }
        };
        try (LocalFileServer server = new LocalFileServer(root)) {
            System.setProperty("monoeye.host.models-primary.example", server.url() + "/primary");
            System.setProperty("monoeye.host.models-mirror.example", server.url() + "/mirror");
            new TaskRunnable(app, 16, callback).run();
            zip(new File(root, "primary/" + ZIP), 1 << 20);
            new TaskRunnable(app, 16, callback).run();
            zip(new File(root, "primary/" + ZIP), 30 << 20);
            new TaskRunnable(app, 16, callback).run();
        }
        assertEquals(List.of("не удалось скачать модель", "неполный архив",
                "контрольная сумма модели не совпала"), errors);
        assertFalse(new File(app.getFilesDir(), "models/vosk-model-small-ru-0.22.zip.part").exists());
    }

    // ---- Job 4: commands (MainStatusReceiver kind 2, registered on resume) ----

    @Test
    public void finalTextRunsTheMatchedCommandAndShowsItsFeedback() {
        MainActivity a = resumedBehindGate();
        VoskAsrService s = Robolectric.setupService(VoskAsrService.class);
        s.publishState("", "включи свет", true, false, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("включи свет", a.hudView.state.rightLabel);
        a.voiceActive = true;
        s.publishState("", "включи свет", false, true, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.voiceActive);
        assertEquals("Свет вкл", shown(a));
    }

    @Test
    public void commandMatchingAndFeedback() {
        MainActivity a = resumedBehindGate();
        VoskAsrService s = Robolectric.setupService(VoskAsrService.class);
        // Fuzzy match; no player gives its own feedback.
        assertEquals("Следующий", say(a, s, "джарвис следуюший"));
        assertEquals("Нет музыки", say(a, s, "играй"));
        MediaController player = player();
        assertEquals("Пауза", say(a, s, "пауза"));
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(player.getTransportControls()).getLastPerformedAction());
        // DVR commands save the layout before toggling ("начать запись" in DvrTest).
        say(a, s, "стоп запись");
        assertEquals(PipLayout.OFF, a.settings.dvrMode);
        // A bare wake word, unknown words, "отмена" and a cancelled session run nothing.
        assertNull(say(a, s, "джарвис"));
        assertNull(say(a, s, "абракадабра"));
        assertNull(say(a, s, "отмена"));
        a.showMessage("x");
        s.publishState("", "пауза", false, true, true, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(a));
        // An error is shown and ends voice mode.
        a.voiceActive = true;
        s.publishState("", "", false, true, false, "нет доступа к микрофону");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.voiceActive);
        assertEquals("Jarvis: нет доступа к микрофону", shown(a));
    }

    // ---- helpers ----

    private static void press(MainActivity a, int code) {
        // The double-press window counts from uptime 0: a device is up longer than 350 ms.
        if (SystemClock.uptimeMillis() < 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
    }

    /** Behind the gate, paused and resumed once more so onResume registers the receivers. */
    private static MainActivity resumedBehindGate() {
        MainActivity a = BehindGate.start();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
        return a;
    }

    private static String say(MainActivity a, VoskAsrService s, String text) {
        a.showMessage("x");
        s.publishState("", text, false, true, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        return shown(a);
    }

    private static String shown(MainActivity a) {
        return a.messageView.getVisibility() == View.VISIBLE ? a.messageView.getText().toString() : null;
    }

    private List<Bundle> statuses() {
        List<Bundle> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (VoskAsrService.STATUS.equals(i.getAction())) {
                out.add(i.getExtras());
            }
        }
        return out;
    }

    /** Pause was sent; resumePlayback took the paused player (it still plays here, so no play). */
    private static void assertPausedThenResumed(MediaController player) {
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(player.getTransportControls()).getLastPerformedAction());
        assertNull(NowPlayingController.pausedController);
    }

    private static Bundle last(List<Bundle> list) {
        return list.get(list.size() - 1);
    }

    private void installModel() throws Exception {
        File am = new File(app.getFilesDir(), "models/vosk-model-small-ru-0.22/am");
        assertTrue(am.mkdirs() && new File(am, "final.mdl").createNewFile());
    }

    /** A playing player's session. */
    private MediaController player() {
        MediaController player = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);
        NowPlayingController.context = app;
        return player;
    }

    /** A Bluetooth SCO headset: its output is a communication device, its microphone an input. */
    private void headset(boolean connected) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        if (connected) {
            AudioDeviceInfo out = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
            AudioDeviceInfo in = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
            ReflectionHelpers.setField(ReflectionHelpers.getField(out, "mPort"), "mRole", 2); // sink
            ReflectionHelpers.setField(ReflectionHelpers.getField(in, "mPort"), "mRole", 1); // source
            shadowOf(audio).setAvailableCommunicationDevices(List.of(out));
            shadowOf(audio).setInputDevices(List.of(in));
        }
    }

    /** A zip of the model's layout, stored, at least the given size. */
    private static void zip(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.setLevel(0);
            out.putNextEntry(new ZipEntry("vosk-model-small-ru-0.22/am/final.mdl"));
            out.write(new byte[size]);
            out.closeEntry();
        }
    }
}
