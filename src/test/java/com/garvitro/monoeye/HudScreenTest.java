/*
 * Checks the HUD activity end to end under Robolectric. Keys go in through the shared press
 * helper, the main looper's clock is moved on with idle, and results are read straight from
 * MainActivity's fields, its visible texts and the shadows of the application and views. Most
 * tests take a ready activity from BehindGate.start(). The build test runs the full setup itself,
 * so it can see the permission request, the started services and the splash timeline. Each step
 * relies on the posted work of the previous key having run, which press ensures by idling the
 * looper after every key.
 */
package com.garvitro.monoeye;

import static com.garvitro.monoeye.HudViewTest.idle;
import static com.garvitro.monoeye.HudViewTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.ble.WheelModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** The HUD screen's keys, menus, splash, messages and the tasks MainActivity posts (issue 5). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BehindGate.class, instrumentedPackages = "com.garvitro.monoeye.licence")
public class HudScreenTest {
    @Test
    public void cameraKeysOpenTheMenuAndItsListsF2ComesBackAndBackAsksBeforeExit() {
        MainActivity a = BehindGate.start();
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(ScreenMode.RADIAL, a.currentScreen);
        // The rows run in RadialItem order. MAPS, the fourth row, is what UP from the first row
        // wraps to below, and MUSIC is the third.
        assertEquals(List.of("Колесо", "Настройки", "Музыка", "Оффлайн-карты"), Screen.texts(a));
        // UP from the first row wraps to the last, DOWN from the last back to the first.
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(RadialItem.MAPS.ordinal(), a.radialMenu.selectedIndex);
        // Trace: from MAPS (row 3), three DOWNs go 3 → 0 → 1 → 2 and land on MUSIC, which CENTER
        // then opens.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ScreenMode.MUSIC, a.currentScreen);
        // Opening a page hides the radial menu view, so it is not left over the page.
        assertEquals(View.GONE, a.radialMenu.getVisibility());
        assertTrue(Screen.texts(a).toString(), Screen.texts(a).contains("Музыка")
                && Screen.texts(a).contains("Показ на HUD: On"));
        // F2 goes from the page straight to the camera screen, which shows no list texts.
        press(a, KeyEvent.KEYCODE_F2);
        assertEquals(ScreenMode.CAMERA, a.currentScreen);
        assertEquals(List.of(), Screen.texts(a));
        // The menu opens again on the row it had; RIGHT closes it.
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        // The row kept from before is MUSIC's, not the first row.
        assertEquals(RadialItem.MUSIC.ordinal(), a.radialMenu.selectedIndex);
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(ScreenMode.CAMERA, a.currentScreen);

        // The first BACK on the camera only shows the exit dialog. A second BACK dismisses it and
        // drops the reference, and the activity keeps running.
        press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isExitDialogShowing());
        press(a, KeyEvent.KEYCODE_BACK);
        assertNull(a.exitDialog);
        assertFalse(a.isFinishing());
        // Only BACK to open the dialog followed by CENTER on its confirm button finishes the
        // activity.
        press(a, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theBuildShowsTheHudAsksForPermissionsAndRunsItsStepsOnTheClock() {
        // A first start: no permission granted yet.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Setup returns before the full UI is enabled, so the test idles until the flag is set or
        // the limit passes.
        assertTrue(Screen.idleUntil(() -> a.fullUiEnabled, 15000));
        // The request is read back from the shadow: code 100 and the five permissions in this
        // exact order. Adding or reordering one breaks the assertion.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        List<String> wanted = List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(wanted, List.of(asked.requestedPermissions));
        // The map panel hidden, the version label and the splash over the HUD, the stock services woken.
        assertEquals(SheetState.HIDDEN, a.mapOverlay.state);
        assertEquals(View.GONE, a.mapOverlay.controlsLayout.getVisibility());
        assertEquals(List.of("MonoEYE 1.0"), Screen.texts(a));
        assertEquals(View.VISIBLE, a.overlayView.getVisibility());
        // Started services come out of the shadow queue in the order they were started: the
        // Bluetooth service first, then the device data service.
        ShadowApplication app = shadowOf(a.getApplication());
        assertEquals("com.vidoar.lib_bluetooth.XBluetoothService",
                app.getNextStartedService().getComponent().getClassName());
        assertEquals("com.vidoar.launcher.service.DeviceDataService",
                app.getNextStartedService().getComponent().getClassName());
        // The resume part (receivers, battery row) waits for the dialog's pause and resume.
        assertFalse(a.batteryReceiver.registered);
        // Granting alone changes nothing visible. The pause and resume that a real permission
        // dialog causes is what runs the resume work and registers the battery receiver.
        app.grantPermissions(wanted.toArray(new String[0]));
        c.pause().resume();
        assertTrue(a.batteryReceiver.registered);

        // 0.3 s: the DVR mode starts the camera preview; 2 s: the label leaves; 4.5 s: the splash.
        // (The splash fading in has moved the clock on already: the build is some 0.26 s old.)
        assertEquals(0, a.previewContainer.getChildCount());
        // Timeline in looper time, counting from a build about 0.26 s old. After 300 ms the
        // preview has its one child. After 1.8 s more (about 2.36 s) the label is gone. After 2.1
        // s more (about 4.46 s) the splash is still fully opaque, and after 0.6 s more (about 5.06
        // s) it is gone.
        idle(300);
        assertEquals(1, a.previewContainer.getChildCount());
        idle(1800);
        assertEquals(List.of(), Screen.texts(a));
        idle(2100);
        assertEquals(1.0F, a.overlayView.getAlpha(), 0.01F);
        idle(600);
        assertEquals(View.GONE, a.overlayView.getVisibility());
        // Shown again, the splash goes at the first key, which still does its own work.
        a.overlayView.setVisibility(View.VISIBLE);
        a.overlayView.setAlpha(1.0F);
        // The same key starts the splash fade and opens the radial menu. The 200 ms of looper time
        // lets the fade end.
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        idle(200);
        assertEquals(View.GONE, a.overlayView.getVisibility());
        assertEquals(ScreenMode.RADIAL, a.currentScreen);
    }

    @Test
    public void postedTasksPollTheWheelKeepTheExitFocusAndRedrawOnAFix() {
        MainActivity a = BehindGate.start();
        // A saved wheel and an enabled default adapter give the 5 s poll something to connect to.
        // freshWheelData is not called, so the wheel data counts as stale.
        a.settings.saveWheel("00:11:22:33:44:55", "KS-16X", WheelModel.UNKNOWN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The status poll every 5 s tries the saved wheel, whose data is stale: its GATT opens.
        assertNull(a.wheelController.gatt);
        // 5.3 s passes the first 5 s poll with a margin.
        idle(5300);
        assertNotNull(a.wheelController.gatt);

        // The exit dialog takes its button's focus back when it loses it (MainActivityTask 7).
        press(a, KeyEvent.KEYCODE_BACK);
        Button exit = a.exitDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The focus request is posted, so idle(0) runs it before the check. Once focus is taken
        // away, the next idle(0) gives it back.
        idle(0);
        assertTrue(exit.isFocused());
        exit.setFocusable(false);
        assertFalse(exit.isFocused());
        idle(0);
        assertTrue(exit.isFocused());
        // BACK with the dialog showing dismisses it, so the later keys reach the HUD.
        press(a, KeyEvent.KEYCODE_BACK);

        // A GPS fix redraws the HUD (MainActivityTask 1).
        LocationManager manager = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT); // the map panel starts the location updates
        idle(100);
        // Clearing the flag first means any invalidation seen afterwards came from the fix.
        shadowOf(a.hudView).clearWasInvalidated();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.93);
        fix.setLongitude(30.31);
        fix.setSpeed(10.0F);
        shadowOf(manager).simulateLocation(fix);
        idle(100);
        // The fix's 10 m/s times 3.6 gives the asserted 36 km/h.
        assertEquals(36.0F, a.telemetry.gpsSpeed, 0.01F);
        assertTrue(shadowOf(a.hudView).wasInvalidated());
        // Redraws are at most one per 66 ms: wheel data at once is drawn by MainActivityTask 0.
        a.scheduleInvalidate();
        // Trace: the call just above redraws at once and opens the 66 ms window. The flag is then
        // cleared, and the second call inside the window only posts the redraw. idle(66) lets that
        // posted redraw run.
        shadowOf(a.hudView).clearWasInvalidated();
        a.scheduleInvalidate();
        assertFalse(shadowOf(a.hudView).wasInvalidated());
        idle(66);
        assertTrue(shadowOf(a.hudView).wasInvalidated());
    }

    @Test
    public void keepAliveWakesTheStockServicesAndTheLongEnterPressStopsHere() {
        // The keep-alive is a process-wide singleton. Clearing its flag lets this activity start
        // the repeating task again, as a new process would.
        StockLauncherKeepAlive.INSTANCE.keepAliveStarted = false; // as in a new process
        MainActivity a = BehindGate.start();
        ShadowApplication app = shadowOf(a.getApplication());
        // Drops the services the build started, so the next ones dequeued come from the 5 s tick.
        app.clearStartedServices();
        // Every 5 s from the build the stock services are started again and the bound device checked.
        idle(5300);
        assertEquals("com.vidoar.lib_bluetooth.XBluetoothService",
                app.getNextStartedService().getComponent().getClassName());
        assertEquals("com.vidoar.launcher.service.DeviceDataService",
                app.getNextStartedService().getComponent().getClassName());
        // The bound-device check goes out as a broadcast, so it is looked for among all broadcasts
        // the application has sent.
        assertTrue(app.getBroadcastIntents().stream()
                .anyMatch(i -> "com.xloong.bluetooth.hid.CHECK_DEVICE_BOUND".equals(i.getAction())));

        // The stock launcher's ordered key broadcast: a full long ENTER stops here, others go on.
        List<String> after = new ArrayList<>();
        // A receiver registered at priority 0 that records the long-press extra of each key
        // broadcast it gets.
        BroadcastReceiver launcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                after.add(intent.getStringExtra("isKeyLongPressed"));
            }
        };
        IntentFilter filter = new IntentFilter("com.vidoar.KeyPressed");
        filter.setPriority(0);
        a.getApplicationContext().registerReceiver(launcher, filter, Context.RECEIVER_EXPORTED);
        // Ordered broadcasts reach receivers by priority, and one that an earlier receiver aborts
        // never gets here. Key code 66 is ENTER: the "full" press is stopped before this receiver
        // and the "short" one passes, so the list holds only "short".
        for (String press : new String[] {"full", "short"}) {
            a.sendOrderedBroadcast(new Intent("com.vidoar.KeyPressed").putExtra("keyCode", 66)
                    .putExtra("isKeyLongPressed", press), null);
            // idle(0) delivers each broadcast before the next one is sent.
            idle(0);
        }
        assertEquals(List.of("short"), after);
    }
}
