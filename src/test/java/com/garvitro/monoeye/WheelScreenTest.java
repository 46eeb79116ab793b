/*
 * Tests the wheel-selection screen and the reconnect to a saved wheel at start, with Robolectric's
 * Bluetooth shadows playing the wheel. The public static helpers form a small wheel that other
 * wheel tests share. service builds GATT services from compact specs, advertise feeds results into
 * every scan callback the app registered, accept attaches services to the newest BluetoothGatt and
 * reports the connection, and stream replays bytes as notifications. Order matters: the app must
 * have started a scan before advertise, and called connectGatt before accept, or there is no
 * callback or gatt to drive.
 */
package com.garvitro.monoeye;

import static com.garvitro.monoeye.HudViewTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.view.KeyEvent;

import app.ble.BleGattManager;
import app.ble.WheelModel;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The WHEEL screen and the saved wheel's reconnect, begun behind the licence gate. Its static
 * helpers play a wheel for every wheel test: Robolectric's Bluetooth shadows answer the app's scan
 * and its connectGatt, and the wheel's notifications go through the callback the app registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BehindGate.class, instrumentedPackages = "com.garvitro.monoeye.licence")
public class WheelScreenTest {
    /**
     * The wheel address that both tests use, saved and then reconnected.
     */
    static final String KS = "AA:BB:CC:00:00:01";
    public static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    public static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;

    /**
     * Sends only ACTION_DOWN events and idles the main looper after each one, so every screen
     * change settles before the next key.
     */
    public static void key(MainActivity a, int... codes) {
        for (int code : codes) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits (5 s at most) for what the app's own threads do, such as a poll timer's writes. */
    public static boolean until(BooleanSupplier condition) {
        return Screen.idleUntil(condition, 5000);
    }

    public static UUID uuid(String id) {
        // Ids of eight characters or fewer are short ids expanded with the Bluetooth base UUID, so
        // "0000ffe1" becomes 0000ffe1-0000-1000-8000-00805f9b34fb. Longer strings must already be
        // full UUIDs.
        return UUID.fromString(id.length() > 8 ? id : id + "-0000-1000-8000-00805f9b34fb");
    }

    /** A service with characteristics "uuid:properties[:cccd]"; "x" leaves the CCCD unwritable. */
    public static BluetoothGattService service(String id, String... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String spec : characteristics) {
            // A spec such as "0000ffe1:24:cccd" splits into the id, the decimal property bits
            // (NOTIFY 16 plus WRITE 8) and an optional third field. Any third field other than "x"
            // just adds a CCCD; its text is otherwise ignored.
            String[] p = spec.split(":");
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(p[0]), Integer.parseInt(p[1]), 0);
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(BleGattManager.CLIENT_CHARACTERISTIC_CONFIG, 0);
            if (p.length > 2 && p[2].equals("x")) {
                ch.getDescriptors().add(cccd); // a CCCD the wheel refuses to write
            } else if (p.length > 2) {
                ch.addDescriptor(cccd);
            }
            s.addCharacteristic(ch);
        }
        return s;
    }

    /** The wheel answers the app's running scans. */
    public static void advertise(MainActivity a, BluetoothDevice wheel, int rssi) {
        // Goes through every registered callback. With no scan running, the loop does nothing and
        // the wheel goes unseen.
        for (ScanCallback scan : shadowOf(a.wheelController.bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // The result carries no scan record and a zero timestamp, so only the device and RSSI
            // reach the app.
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(wheel, null, rssi, 0));
        }
    }

    /** The wheel accepts the app's latest connectGatt with these services. */
    public static BluetoothGatt accept(BluetoothDevice wheel, BluetoothGattService... services) {
        // Takes the newest gatt. This throws if the app never called connectGatt on this device.
        List<BluetoothGatt> gatts = shadowOf(wheel).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        for (BluetoothGattService s : services) {
            // Services are added before the connection is reported, so the app's discovery after
            // connecting finds them.
            shadowOf(gatt).addDiscoverableService(s);
        }
        shadowOf(gatt).notifyConnection(wheel.getAddress());
        return gatt;
    }

    /**
     * Connects a wheel as the user does: the WHEEL screen's scan finds it, SELECT on its row
     * (DeviceConnector.connect), and the wheel accepts. Ends on the camera screen.
     */
    public static BluetoothGatt connect(MainActivity a, String address, String name, BluetoothGattService... services) {
        BluetoothAdapter adapter = a.wheelController.bluetoothAdapter;
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice wheel = adapter.getRemoteDevice(address);
        shadowOf(wheel).setName(name);
        // LEFT then SELECT opens the WHEEL screen, which starts the scan that advertise answers.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        advertise(a, wheel, -50);
        // Two DOWNs and SELECT pick the first wheel row, the same keys the screen test uses; BACK
        // then leaves the list.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK);
        return accept(wheel, services);
    }

    /** The wheel's byte stream, in notifications of at most 20 bytes on its notifying characteristic. */
    public static void stream(BluetoothGatt gatt, byte[]... frames) {
        // Uses the last characteristic with NOTIFY across all services. It stays null if there is
        // none.
        BluetoothGattCharacteristic read = null;
        for (BluetoothGattService s : gatt.getServices()) {
            for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
                read = (ch.getProperties() & NOTIFY) != 0 ? ch : read;
            }
        }
        // Frames are joined before slicing, so their boundaries are lost. A 45-byte stream arrives
        // as 20, 20 and 5 bytes, and the app must reassemble frames across notifications.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            stream.write(frame, 0, frame.length);
        }
        byte[] all = stream.toByteArray();
        for (int i = 0; i < all.length; i += 20) {
            // Calls the app's registered callback directly, using the overload that carries the
            // value as a byte array.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read,
                    Arrays.copyOfRange(all, i, Math.min(all.length, i + 20)));
        }
    }

    /** The KingSong and Begode/Veteran layout: one characteristic both ways. */
    public static BluetoothGattService ffe0(int properties, String cccd) {
        // ffe0(NOTIFY | WRITE, ":cccd") gives the spec "0000ffe1:24:cccd".
        return service("0000ffe0", "0000ffe1:" + properties + cccd);
    }

    @Test
    public void wheelScreenScansListsWheelsOnceAndConnectsTheChosenOne() {
        MainActivity a = BehindGate.start();
        BluetoothAdapter adapter = a.wheelController.bluetoothAdapter;
        shadowOf(adapter).setEnabled(true);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ScreenMode.WHEEL, a.currentScreen);
        assertTrue(Screen.texts(a).contains("Rescan"));
        // Opening the screen starts exactly one scan.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        // Wheels answering the scan reach the list once per address.
        BluetoothDevice ks = adapter.getRemoteDevice(KS);
        shadowOf(ks).setName("KS-S18");
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:00:00:02");
        // The wheel answers twice. The row keeps -60 from its first answer, not the later -40.
        advertise(a, ks, -60);
        advertise(a, ks, -40);
        advertise(a, other, -70);
        assertEquals(2, a.wheelList.size());
        assertTrue(Screen.texts(a).contains("KS-S18\n" + KS + " RSSI -60"));
        // A device with no name is listed as "Unknown".
        assertTrue(Screen.texts(a).contains("Unknown\nAA:BB:CC:00:00:02 RSSI -70"));
        // The scan stops after 15 s.
        idle(15000);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        // Choosing the first wheel saves it and connects to it.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(KS, a.settings.wheelPrefs.getString("wheelAddress", ""));
        assertEquals(1, shadowOf(ks).getBluetoothGatts().size());
        BluetoothGatt gatt = accept(ks, ffe0(NOTIFY | WRITE, ":cccd"));
        // With this layout and the name "KS-S18", the connection settles on GOTWAY_VIRTUAL.
        assertEquals(WheelModel.GOTWAY_VIRTUAL, a.settings.wheelType);

        // Back on the list the saved wheel is marked with its model; Disconnect forgets it.
        assertEquals(ScreenMode.RADIAL, a.currentScreen);
        // SELECT on the camera screen reopens the list. The scan has to run again before the saved
        // wheel shows up.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        advertise(a, ks, -55);
        assertTrue(Screen.texts(a).contains("KS-S18\n" + KS + " RSSI -55 * [Begode/Veteran]"));
        // DOWN then SELECT reaches Disconnect.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shadowOf(gatt).isClosed());
        // The address is kept as an empty string rather than removed, because the "?" default is
        // not returned.
        assertEquals("", a.settings.wheelPrefs.getString("wheelAddress", "?"));
        assertEquals(WheelModel.UNKNOWN, a.settings.wheelType);
    }

    @Test
    public void savedWheelIsConnectedAtStart() {
        // Written with commit before the start, so the saved wheel is already on disk when the
        // start reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("monoeye_wheel_connection", 0).edit()
                .putString("wheelAddress", KS).putString("wheelName", "RW").commit();
        // The adapter is enabled before the start because the reconnect is made during the start,
        // as the single gatt right after it shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity a = BehindGate.start();
        BluetoothDevice ks = a.wheelController.bluetoothAdapter.getRemoteDevice(KS);
        assertEquals(1, shadowOf(ks).getBluetoothGatts().size());
        // The wheel accepts: its saved name tells the RockWheel layout from a Begode's.
        accept(ks, ffe0(NOTIFY | WRITE, ":cccd"));
        // The same service layout gave GOTWAY_VIRTUAL with the name "KS-S18"; with the saved name
        // "RW" it gives KINGSONG.
        assertEquals(WheelModel.KINGSONG, a.settings.wheelType);
    }
}
