package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.KeyEvent;


import app.ble.DeviceConnector;
import app.config.AppConfig;
import app.ble.WheelModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The WHEEL screen, the saved wheel's reconnect and the alarm beeps, begun behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class WheelScreenTest {
    static final String KS = "AA:BB:CC:00:00:01";

    static void key(MainActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BluetoothAdapter bluetoothOn(MainActivity a) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = a.wheelController.bluetoothAdapter;
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    @Test
    public void wheelScreenListsScannedWheelsOnceAndSavesTheChosenOne() {
        MainActivity a = BehindGate.start();
        DeviceConnector c = a.wheelController;
        BluetoothAdapter adapter = bluetoothOn(a);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ScreenMode.WHEEL, a.currentScreen);
        assertTrue(Screen.texts(a).contains("Rescan"));
        // The scan is licence-gated: behind the gate nothing scans.
        assertFalse(c.scanning);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        // Wheels answering a scan reach the list once per address.
        BluetoothDevice ks = adapter.getRemoteDevice(KS);
        shadowOf(ks).setName("KS-S18");
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:00:00:02");
        c.scanCallback.onScanResult(1, new ScanResult(ks, null, -60, 0));
        c.scanCallback.onScanResult(1, new ScanResult(ks, null, -40, 0));
        c.scanCallback.onScanResult(1, new ScanResult(other, null, -70, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.wheelList.size());
        assertTrue(Screen.texts(a).contains("KS-S18\n" + KS + " RSSI -60"));
        assertTrue(Screen.texts(a).contains("Unknown\nAA:BB:CC:00:00:02 RSSI -70"));

        // Choosing the first wheel saves it; the connection itself is refused at the gate.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(KS, a.settings.wheelAddress);
        assertEquals(KS, a.settings.wheelPrefs.getString("wheelAddress", ""));
        assertTrue(shadowOf(ks).getBluetoothGatts().isEmpty());
        assertTrue(c.disconnected);

        // On resume the saved wheel is reconnected: the attempt reaches the licence check.
        new Instrumentation().callActivityOnPause(a);
        new Instrumentation().callActivityOnResume(a);
        assertTrue(a.lastWheelConnectTime > 0);
        assertTrue(shadowOf(ks).getBluetoothGatts().isEmpty());

        // A scan for the saved address connects when the wheel answers; that too stops at the gate.
        c.filterText = KS;
        c.scanCallback.onScanResult(1, new ScanResult(ks, null, -60, 0));
        assertEquals("", c.filterText);
        assertTrue(shadowOf(ks).getBluetoothGatts().isEmpty());

        // Back on the radial menu; the saved wheel is marked; Disconnect forgets it.
        assertEquals(ScreenMode.RADIAL, a.currentScreen);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Screen.texts(a).contains("KS-S18\n" + KS + " RSSI -60 *"));
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("", a.settings.wheelPrefs.getString("wheelAddress", "?"));
        assertEquals(WheelModel.UNKNOWN, a.settings.wheelType);
    }

    @Test
    public void beepSettingWarmsTheTonePlayerAndAlarmsStopAtTheTelemetryGate() {
        MainActivity a = BehindGate.start();
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        for (int i = 0; i < 5; i++) {
            key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(95, a.settings.beepPwmPercent);
        // The one holder gets the player, its track warmed up and playing.
        AlarmTonePlayer player = (AlarmTonePlayer) a.handlerCallbacks.value;
        assertTrue(player.playing);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, ((AudioTrack) player.audioTrack).getPlayState());
        // PWM past the threshold: the telemetry update refuses behind the gate, so no beep.
        AppConfig.instance.pwmRaw = 0.99;
        DeviceConnector.updateTelemetry(a.wheelController, AppConfig.instance);
        assertEquals(0f, a.dialogState.pwm, 0f);
        assertEquals(0L, a.handlerCallbacks.lastBeepTime);
        assertNull(shadowOf(a.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        // Leaving releases the player.
        new Instrumentation().callActivityOnDestroy(a);
        assertNull(a.handlerCallbacks.value);
        assertFalse(player.playing);
    }
}
