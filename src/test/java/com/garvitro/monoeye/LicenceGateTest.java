/*
 * Runs the real licence check, with no BehindGate shadow, against a local file server on an empty
 * temporary folder, so the gate is what the activity shows. The gate test builds MainActivity and
 * waits for the activation message. It then clicks the update button and checks the failure text,
 * lets the 5 s recheck rebuild the message, and has a key hand over to HomeChooserActivity. The
 * watchdog test sets the application's licensed flag and checks the order of the stop requests and
 * the handover once no licence is found. LicenceManager is reset before each test because it
 * outlives the activity.
 */
package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.garvitro.monoeye.licence.LicenceManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import server.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {
    /**
     * The gate message with the support ID line last. The update check replaces that line with its
     * result.
     */
    private static final String GATE = "Ожидание активации\n…\n\nСообщите этот ID поддержке";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private LocalFileServer server;

    @Before
    public void updateHostWithoutManifest() throws Exception {
        // The licence manager is a process-wide singleton: start it on this test's files.
        LicenceManager.get().appContext = null;
        // The folder is empty, so the server has no update manifest to give.
        server = new LocalFileServer(folder.getRoot());
        System.setProperty("monoeye.host.update.vendor.example", server.url());
    }

    @After
    public void stopServer() {
        // Cleared after each test, so later tests don't inherit the local update host.
        System.clearProperty("monoeye.host.update.vendor.example");
        server.close();
    }

    @Test
    public void gateShowsTheSupportIdItsButtonChecksAndKeysLeave() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits, up to the limit, for a TextView holding exactly the gate text.
        assertTrue(Screen.idleUntil(() -> Screen.find(activity.getWindow().getDecorView(), GATE) != null, 15000));
        TextView message = Screen.find(activity.getWindow().getDecorView(), GATE);

        // The button runs the update check; its result shows under the support ID.
        Screen.find(activity.getWindow().getDecorView(), "Проверить обновление").performClick();
        // The check finishes later on. With nothing served it ends in an IOException, and its
        // result replaces the support ID line.
        assertTrue(Screen.idleUntil(() -> message.getText().toString().endsWith("update: IOException"), 15000));
        assertEquals("Ожидание активации\n…\n\nupdate: IOException", message.getText().toString());
        // The licence is checked again every 5 s, which rebuilds the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 5 s of looper time runs the periodic licence check, which restores the original text.
        assertEquals(GATE, message.getText().toString());

        // Only a DOWN event is sent. The gate acts on it by starting HomeChooserActivity and
        // finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(HomeChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The chooser stops the DVR (no licence) and hands over to the home screen.
        HomeChooserActivity home = Robolectric.buildActivity(HomeChooserActivity.class).setup().get();
        ShadowApplication shadowApp = shadowOf(home.getApplication());
        // DvrRecordService is the first stopped service, and the home intent is the first started
        // activity.
        assertEquals(DvrRecordService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowApp.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.isFinishing());
    }

    @Test
    public void watchdogStopsEverythingWhenTheLicenceIsLost() {
        MonoEyeApplication app = (MonoEyeApplication) RuntimeEnvironment.getApplication();
        // As if the licence had permitted use until now, with a screencast running.
        app.licensed = true;
        // The static RUNNING flag makes the watchdog also send a stop to the screencast service.
        ScreencastService.RUNNING.set(true);
        // One second of looper time lets the watchdog run once and find no licence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(app.licensed);
        ShadowApplication shadowApp = shadowOf(app);
        assertEquals(DvrRecordService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // The shadow queues keep the order: DVR stopped, the voice service started with its stop
        // action, then a start with action "stop", then the home chooser.
        Intent voice = shadowApp.getNextStartedService();
        assertEquals(VoskAsrService.class.getName(), voice.getComponent().getClassName());
        assertEquals(VoskAsrService.ACTION_STOP, voice.getAction());
        assertEquals("stop", shadowApp.getNextStartedService().getAction());
        // RUNNING is static and outlives this test in the process, so it is cleared before the
        // remaining checks.
        ScreencastService.RUNNING.set(false);
        assertEquals(HomeChooserActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        // Once lost, the watchdog does not hand over again every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds of watchdog runs start no further activity, since the flag is already
        // false.
        assertEquals(null, shadowApp.getNextStartedActivity());
    }
}
