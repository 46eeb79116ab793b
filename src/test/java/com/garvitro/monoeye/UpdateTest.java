/*
 * Tests the self-update flow end to end against a LocalFileServer rooted in a temporary folder.
 * Each test writes the v1/manifest JSON (and the APK, where needed), builds MainActivity, and
 * watches the status text, the update dialog and the gate's check result. Network work runs on
 * background threads, so the tests wait in real time with Screen.idleUntil while the main looper
 * runs. The server and the host property are set before every test and cleared after it.
 */
package com.garvitro.monoeye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.KeyEvent;
import android.widget.TextView;

import app.font.AppUpdate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowDialog;

import server.LocalFileServer;

/**
 * Self-update against the local stand-in of the update host, which serves the manifest and the APK
 * that the test makes. The installed build is versionName 1.0, versionCode 1 (the manifest's).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalFileServer server;

    @Before
    public void startUpdateHost() throws Exception {
        // Because the server serves the temporary folder directly, files that manifest() rewrites
        // during a test are picked up by the next check without restarting the server.
        server = new LocalFileServer(folder.getRoot());
        System.setProperty("monoeye.host.update.vendor.example", server.url());
    }

    @After
    public void stopUpdateHost() {
        System.clearProperty("monoeye.host.update.vendor.example");
        server.close();
    }

    private void manifest(String versionName, long versionCode, boolean legacy) throws Exception {
        // apkUrl is relative; the third test writes the APK at v1/monoeye.apk next to this
        // manifest, and the downloaded bytes are checked against it.
        File file = new File(folder.getRoot(), "v1/manifest");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new JSONObject().put("versionName", versionName).put("versionCode", versionCode)
                .put("channel", "public").put("legacy", legacy).put("apkUrl", "monoeye.apk").toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean gateShown(MainActivity activity) {
        // Waits until the gate's update button text appears among the visible texts, and returns
        // false after 15 s.
        return Screen.idleUntil(() -> Screen.texts(activity).contains("Проверить обновление"), 15000);
    }

    /** Clicks the gate's button and waits for the check's result under the support ID. */
    private static String checkFromGate(MainActivity activity) {
        // The message view is looked up before the click, so the same view is watched while its
        // text changes.
        TextView message = Screen.find(activity.getWindow().getDecorView(), "Ожидание активации");
        Screen.find(activity.getWindow().getDecorView(), "Проверить обновление").performClick();
        // Before the check finishes, the message ends with the support-ID line; the result is
        // added after it, so the wait ends when that ending changes.
        Screen.idleUntil(() -> !message.getText().toString().endsWith("ID поддержке"), 15000);
        return message.getText().toString();
    }

    private static AlertDialog dialogShown() {
        Screen.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sameVersionGoesOnToTheStartAndOlderIsRefused() throws Exception {
        manifest("1.0", 1, false);
        MainActivity activity = start();
        assertTrue(gateShown(activity));
        // With the same version there is no dialog at all, and the start goes straight to the
        // gate.
        assertNull(ShadowDialog.getLatestDialog());

        // The manifest is rewritten in place; the gate's check fetches it again and refuses code 0
        // against the installed code 1, reporting the remote code.
        manifest("0.9", 0, false);
        assertTrue(checkFromGate(activity).endsWith("\n\nотклонён downgrade (0)"));
    }

    @Test
    public void newerVersionIsOfferedAndLaterSnoozesIt() throws Exception {
        // A legacy manifest is compared by its name, not its code.
        manifest("1.4.0-beta2", 0, true);
        MainActivity activity = start();
        AlertDialog dialog = dialogShown();
        assertTrue(AppUpdate.dialogVisible);
        assertEquals("доступно 1.4.0-beta2", activity.statusText.getText().toString());
        assertEquals("Установлено: 1.0\nДоступно: 1.4.0-beta2 (public)", shadowOf(dialog).getMessage().toString());
        assertEquals("Обновить", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The negative button snoozes: the remote name is stored in the monoeye_update
        // preferences.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The start goes on once the dialog is gone, and the version is not offered again.
        assertTrue(gateShown(activity));
        assertFalse(AppUpdate.dialogVisible);
        assertEquals("1.4.0-beta2", app.getSharedPreferences("monoeye_update", 0).getString("snoozedRemoteVersion", null));
        assertTrue(checkFromGate(activity).endsWith("\n\nобновление 1.4.0-beta2 отложено"));
        // assertSame shows the repeat check opened no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateDownloadsTheApkAndInstallsItThroughAPackageInstallerSession() throws Exception {
        manifest("2.0", 7, false);
        // A 100 000-byte array filled from seed 7 is the same on every run and is compared byte
        // for byte after the download.
        byte[] apk = new byte[100_000];
        new Random(7).nextBytes(apk);
        Files.write(new File(folder.getRoot(), "v1/monoeye.apk").toPath(), apk);
        ShadowApplication shadowApp = shadowOf(app);

        // Without the right to install apps, CENTER on "Обновить" opens the setting for it.
        MainActivity first = start();
        dialogShown().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(Screen.idleUntil(() -> "разрешите установку и повторите".equals(first.statusText.getText().toString()), 15000));
        // Without install rights, the app opens the unknown-sources setting instead of
        // downloading.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowApp.getNextStartedActivity().getAction());

        // After the right is granted, a new activity runs a fresh check, which offers the update
        // again.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = start();
        dialogShown().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Screen.idleUntil(() -> activity.statusText.getText().toString().startsWith("скачивание 2.0"), 15000);
        // The download thread commits the session; until the main looper runs, the status waits.
        long end = System.nanoTime() + 15_000_000_000L;
        while (shadowApp.getBroadcastIntents().isEmpty() && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "monoeye-update.apk").toPath()));
        // get(0) is the single session created by this test's install.
        PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.monoeye.app", session.getAppPackageName());

        // The installer answers as on the device: a confirmation screen, then success. (Robolectric's
        // own status-less answer is still queued and comes after the install has finished.)
        BroadcastReceiver receiver = null;
        // Keeps the last registered InstallStatusReceiver; receiver stays null if none is
        // registered.
        for (ShadowApplication.Wrapper wrapper : shadowApp.getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof InstallStatusReceiver) {
                receiver = wrapper.broadcastReceiver;
            }
        }
        // The queued broadcast is copied so its action and extras are kept, and only EXTRA_STATUS
        // is added.
        Intent status = shadowApp.getBroadcastIntents().get(0);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        receiver.onReceive(app, new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        // PENDING_USER_ACTION makes the app launch the intent carried in EXTRA_INTENT.
        assertEquals(confirm.getAction(), shadowApp.getNextStartedActivity().getAction());
        assertEquals("подтвердите установку", activity.statusText.getText().toString());
        receiver.onReceive(app, new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Joins the download thread by name for up to 15 s, so its last work is done before the
        // status is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("monoeye-apk-download")) {
                thread.join(15000);
            }
        }
        // A short looper run delivers what the thread last posted to the main thread.
        Screen.idleUntil(() -> false, 200);
        assertEquals("установлено — перезапуск…", activity.statusText.getText().toString());
    }
}
