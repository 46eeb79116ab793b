/*
 * Drives voice commands end to end under Robolectric. SELECT on the camera screen becomes a start
 * request for VoskAsrService, whose session pauses the player, routes a Bluetooth headset, hears
 * the text queued in LibVosk.utterances and broadcasts STATUS extras that MainActivity turns into
 * a command and a message. Model loading and download go through VoskModelManager and TaskRunnable
 * kind 16, with a LocalFileServer whose address is injected through system properties. Listening
 * flags, the loaded model, the paused controller and the host properties are static and outlive
 * each test, so every test depends on resetStatics running after it. The helpers also depend on
 * the main looper being idled between steps.
 */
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
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import org.vosk.LibVosk;

import server.LocalFileServer;

/** Voice commands (issue 11): start by SELECT, the session, the model download, the commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BehindGate.class, instrumentedPackages = "com.garvitro.monoeye.licence")
public class VoiceTest {
    /**
     * Path of the model archive below each host root. The download tests write it under
     * root/primary or root/mirror, so one LocalFileServer can serve both hosts.
     */
    private static final String ZIP = "models/vosk-model-small-ru-0.22.zip";

    /**
     * Holds the host roots for the download tests; the rule deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric gives each test its own application, so its files directory and preferences
     * start empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only static fields survive from one test to the next, so each one the tests touch is put
     * back here. An utterance that a test queued and never used would otherwise be heard by the
     * next test's session.
     */
    @After
    public void resetStatics() {
        VoskAsrService.LISTENING.set(false);
        LibVosk.utterances.clear();
        VoskAsrService.CANCELLED.set(false);
        ScreencastService.RUNNING.set(false);
        VoskModelManager.model = null;
        VoskModelManager.downloading.set(false);
        VoskModelManager.warmingUp.set(false);
        NowPlayingController.attachController(null);
        NowPlayingController.pausedController = null;
        NowPlayingController.context = null;
        // Removes the LocalFileServer addresses that the download tests map the two model hosts
        // to.
        System.clearProperty("monoeye.host.models-primary.example");
        System.clearProperty("monoeye.host.models-mirror.example");
    }

    // ---- Job 1: SELECT on the camera screen starts a session, its final text runs the command ----

    @Test
    public void selectStartsASessionWhoseWordsRunTheCommandAndSelectAgainCancelsOne() throws Exception {
        // The model is placed on disk before the activity starts, so the start finds it and loads
        // it.
        installModel();
        MainActivity a = BehindGate.start();
        // The start loads the model ahead of the first session.
        assertTrue(Screen.idleUntil(() -> VoskModelManager.model != null, 5000));
        // A playing player gives the session something to pause and later resume, and a connected
        // headset gives it a communication device to route to.
        MediaController player = player();
        headset(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Queued before the service exists, so the session's first recognition returns this word.
        LibVosk.utterances.add("следующий");
        // Robolectric only records started services, so the test builds the service from the
        // intent the activity sent and delivers it as startId 1.
        ServiceController<VoskAsrService> sc = Robolectric.buildService(VoskAsrService.class, select(a)).create().startCommand(0, 1);
        VoskAsrService s = sc.get();
        // Android 14 lets it go foreground only as a microphone service declared so.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, s.getForegroundServiceType());
        // The manifest must declare the same type, or the runtime foreground type alone would not
        // be enough.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, VoskAsrService.class), 0).getForegroundServiceType());
        // Its worker pauses the music, routes the headset, records, and the HUD shows what it heard.
        assertTrue(Screen.idleUntil(() -> "следующий".equals(a.hudView.state.voiceFinal), 5000));
        // Still listening, because the silence window has not passed yet.
        assertTrue(a.hudView.state.listening);
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(player.getTransportControls()).getLastPerformedAction());
        // A non-null communication device shows that the session routed audio to the headset.
        assertNotNull(audio.getCommunicationDevice());
        // 1.8 s of silence end the session: the command runs, the music and the route are given back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The message shows the command's capitalised name, while voiceFinal keeps the text
        // exactly as heard.
        assertTrue(Screen.idleUntil(() -> "Следующий".equals(shown(a)) && s.sessionFinished.get(), 5000));
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, shadowOf(player.getTransportControls()).getLastPerformedAction());
        assertFalse(a.voiceActive || a.hudView.state.listening);
        // A null pausedController means the resume step took back the player it had paused.
        assertNull(NowPlayingController.pausedController);
        assertNull(audio.getCommunicationDevice());
        // The service stops itself once the session ends. The same ServiceController and instance
        // are reused for the second session below.
        assertTrue(shadowOf(s).isStoppedBySelf());

        // SELECT during a second session cancels it: what it heard runs nothing.
        LibVosk.utterances.add("стоп запись");
        // The second session runs on the same service instance as startId 2.
        sc.withIntent(select(a)).startCommand(0, 2);
        assertTrue(Screen.idleUntil(() -> "стоп запись".equals(a.hudView.state.voiceFinal), 5000));
        // Cleared so that the next recorded start is the cancel request from this press and not an
        // earlier start.
        shadowOf(app).clearStartedServices();
        // Without an idle, voiceActive is already false: SELECT during a session acts at once
        // instead of waiting out the double-press window.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(a.voiceActive);
        Intent stop = shadowOf(app).getNextStartedService();
        assertTrue(stop.getBooleanExtra(VoskAsrService.EXTRA_CANCEL, false));
        // The cancel intent is delivered to the running instance as startId 3.
        sc.withIntent(stop).startCommand(0, 3);
        assertTrue(Screen.idleUntil(() -> s.sessionFinished.get(), 5000));
        // Lets the activity's receiver handle the last STATUS before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last(statuses()).getBoolean("cancelled"));
        // The recording mode still has the value it had before, after hearing words that were
        // never run.
        assertEquals(PipLayout.FRONT_MAIN_REAR_PIP, a.settings.dvrMode);
    }

    @Test
    public void voiceStartGuards() {
        MainActivity a = BehindGate.start();
        ShadowApplication shadowApp = shadowOf(app);
        // Permission is denied before the first press, so the denial is caught at the press and
        // not inside the service.
        shadowApp.denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowApp.clearStartedServices();
        // No RECORD_AUDIO: voice mode goes off and the app's settings page opens.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // 400 ms is past the 350 ms double-press window, so a lone press would have become a voice
        // start by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(a.voiceActive);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowApp.peekNextStartedService());
        // A second SELECT within 350 ms is the horn, not voice.
        shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // press only moves the clock while uptime is below 1000 ms. These two presses therefore
        // carry the same uptime and are 0 ms apart, well inside the window.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(a.voiceActive);
        // A screencast that starts before the service does keeps the microphone: the service
        // refuses without going foreground, and the HUD says why.
        Intent start = select(a);
        // Set after select has produced the start intent but before the service is built, so the
        // service finds the screencast already running when it starts.
        ScreencastService.RUNNING.set(true);
        VoskAsrService s = Robolectric.buildService(VoskAsrService.class, start).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(shadowOf(s).getLastForegroundNotification());
        // The refusal reaches the activity through the idle above and turns voice mode off.
        assertFalse(a.voiceActive);
        assertEquals("Jarvis: недоступно во время screencast", shown(a));
        // While it runs, SELECT starts nothing.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(a.voiceActive);
        assertNull(shadowApp.peekNextStartedService());
    }

    // ---- Job 2: the session's error path (MultiTaskRunnable kind 15 on the service's worker) ----

    @Test
    public void sessionWithoutTheHeadsetReportsItAndResumesTheMusic() throws Exception {
        // The model is installed so that the session fails on the headset and not on a missing
        // model.
        installModel();
        MediaController player = player();
        // SCO is still reported as available, but no communication or input device is listed, so
        // the Bluetooth route has nothing to pick.
        headset(false);
        session(MicSource.BLUETOOTH);
        // The last status is the session's end, carrying both the error and sessionEnd.
        Bundle end = last(statuses());
        assertEquals("Bluetooth-гарнитура не подключена", end.getString("error"));
        assertTrue(end.getBoolean("sessionEnd"));
        assertPausedThenResumed(player);
    }

    // ---- Job 3: the model download (TaskRunnable kind 16) ----

    @Test
    public void missingModelIsDownloadedFromTheMirrorAndFailsTheHashCheck() throws Exception {
        // No model is installed, so the session's start triggers the download.
        File root = tmp.newFolder("hosts");
        // Only the mirror holds the archive: 30 << 20 gives 31,457,280 zero bytes. A request to
        // the primary finds nothing, so the download must reach the mirror to get as far as the
        // hash check.
        zip(new File(root, "mirror/" + ZIP), 30 << 20);
        try (LocalFileServer server = new LocalFileServer(root)) {
            System.setProperty("monoeye.host.models-primary.example", server.url() + "/primary");
            System.setProperty("monoeye.host.models-mirror.example", server.url() + "/mirror");
            session(MicSource.BUILT_IN);
            // The session does not wait for the download; it ends at once with this error in its
            // last status.
            assertEquals("модель распознавания загружается", last(statuses()).getString("error"));
            // Allows up to 30 s for the roughly 30 MiB transfer and its check to finish.
            assertTrue(Screen.idleUntil(() -> !VoskModelManager.downloading.get(), 30000));
        }
        File models = new File(app.getFilesDir(), "models");
        // After the failed check, neither the partial download nor an unpacked model folder is
        // left behind.
        assertFalse(new File(models, "vosk-model-small-ru-0.22.zip.part").exists());
        assertFalse(new File(models, "vosk-model-small-ru-0.22").exists());
    }

    @Test
    public void modelDownloadRejectsWhatItCannotVerify() throws Exception {
        File root = tmp.newFolder("hosts");
        List<String> errors = new ArrayList<>();
        // Both outcomes go into one list, so the final assertion checks the order of the errors
        // and that onFinished never came.
        ModelDownloadCallback callback = new ModelDownloadCallback() {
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
            // First attempt: both hosts are empty. run() is called on the test thread, and the
            // archive is rewritten only after it returns.
            new TaskRunnable(app, 16, callback).run();
            // 1 << 20 is 1,048,576 bytes, rejected as an incomplete archive before any checksum.
            zip(new File(root, "primary/" + ZIP), 1 << 20);
            new TaskRunnable(app, 16, callback).run();
            // Overwrites the same file with 31,457,280 bytes, which gets past the size check and
            // fails the checksum.
            zip(new File(root, "primary/" + ZIP), 30 << 20);
            new TaskRunnable(app, 16, callback).run();
        }
        assertEquals(List.of("не удалось скачать модель", "неполный архив",
                "контрольная сумма модели не совпала"), errors);
        assertFalse(new File(app.getFilesDir(), "models/vosk-model-small-ru-0.22.zip.part").exists());
    }

    // ---- Job 4: commands (MainStatusReceiver kind 2, registered at the start) ----

    @Test
    public void commandMatchingAndFeedback() {
        // A start with no player, so a command that needs music reports that it has none.
        MainActivity a = BehindGate.start();
        // Fuzzy match after the wake word; no player gives its own feedback.
        assertEquals("Следующий", say(a, "джарвис следуюший"));
        assertEquals("Нет музыки", say(a, "играй"));
        // A bare wake word, unknown words and "отмена" run nothing.
        assertNull(say(a, "джарвис"));
        assertNull(say(a, "абракадабра"));
        assertNull(say(a, "отмена"));
    }

    // ---- helpers ----

    private static void press(MainActivity a, int code) {
        // The double-press window counts from uptime 0: a device is up longer than 350 ms.
        if (SystemClock.uptimeMillis() < 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Down and up share one timestamp, and the clock is not moved between calls, so
        // back-to-back press calls land at the same uptime.
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
    }

    /** SELECT, and the start request that its voice session sends once no second press came. */
    private Intent select(MainActivity a) {
        // Cleared so that getNextStartedService below returns this press's request.
        shadowOf(app).clearStartedServices();
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // Waiting 400 ms lets the 350 ms double-press window close, so the activity sends the
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VoskAsrService.class.getName(), start.getComponent().getClassName());
        return start;
    }

    /** A session started as the app starts it, run to its end on the service's worker. */
    private void session(MicSource mic) {
        // The permission is granted here because this path builds the service directly, without
        // the activity's own check.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Builds the start intent by hand with the "start" action and the mic's enum name, so no
        // activity is needed.
        VoskAsrService s = Robolectric.buildService(VoskAsrService.class, new Intent(app, VoskAsrService.class)
                .setAction("start").putExtra(VoskAsrService.EXTRA_MIC_SOURCE, mic.name())).create().startCommand(0, 1).get();
        assertTrue(Screen.idleUntil(() -> s.sessionFinished.get(), 5000));
    }

    /** The status of a finished session that heard the text, as the speech service sends it. */
    static void heard(Context context, String text) {
        // setPackage keeps the broadcast within the app, and the idle below delivers it to the
        // receivers the activity registered.
        context.sendBroadcast(new Intent(VoskAsrService.STATUS).setPackage(context.getPackageName())
                .putExtra("final", text).putExtra("sessionEnd", true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String say(MainActivity a, String text) {
        // A placeholder is shown first, so the result reflects only this status. A null return
        // means the message view was hidden after the status was handled.
        a.showMessage("x");
        heard(a, text);
        return shown(a);
    }

    private static String shown(MainActivity a) {
        // Returns null for a hidden view, so stale text left in it does not count as shown.
        return a.messageView.getVisibility() == View.VISIBLE ? a.messageView.getText().toString() : null;
    }

    private List<Bundle> statuses() {
        List<Bundle> out = new ArrayList<>();
        // The shadow records every broadcast in send order, so the last matching one is the newest
        // status.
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

    /**
     * An empty list throws here, which fails the test as though no status had been sent.
     */
    private static Bundle last(List<Bundle> list) {
        return list.get(list.size() - 1);
    }

    /**
     * The tests treat an empty am/final.mdl inside the model folder as an installed model.
     */
    private void installModel() throws Exception {
        File am = new File(app.getFilesDir(), "models/vosk-model-small-ru-0.22/am");
        // mkdirs returns false if the folder already exists, so this also fails on a leftover
        // model.
        assertTrue(am.mkdirs() && new File(am, "final.mdl").createNewFile());
    }

    /** A playing player's session. */
    private MediaController player() {
        // The session exists only for its token. The controller is registered with the
        // MediaSessionManager shadow so the app's session lookup finds it.
        MediaController player = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);
        // NowPlayingController reads this context to reach the session manager, and resetStatics
        // clears it again.
        NowPlayingController.context = app;
        return player;
    }

    /** A Bluetooth SCO headset: its output is a communication device, its microphone an input. */
    private void headset(boolean connected) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // SCO is reported available in both cases; only the device lists differ.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        if (connected) {
            // Both devices have the SCO type. Only their port roles, set below, make one an output
            // and the other an input.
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
        // Creates the host and models directories under the server root.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.setLevel(0);
            // The entry repeats the folder layout that installModel creates directly.
            out.putNextEntry(new ZipEntry("vosk-model-small-ru-0.22/am/final.mdl"));
            out.write(new byte[size]);
            out.closeEntry();
        }
    }
}
