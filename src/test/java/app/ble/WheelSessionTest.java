/*
 * Drives wheel connections end to end under Robolectric. Each test starts MainActivity past the
 * licence gate and connects a simulated wheel whose GATT services come from the WheelScreenTest
 * helpers. It then checks what the app's DeviceConnector saved and what bytes it wrote. written()
 * hex-encodes only the shadow's latest write, so each assertion sees just the most recent command.
 * idle() moves the main looper clock forward, which is how delayed init writes, retries and
 * reconnect timers are reached. The @After disconnect ends the session each test leaves open.
 */
package app.ble;

import static com.garvitro.monoeye.HudViewTest.idle;
import static com.garvitro.monoeye.WheelScreenTest.NOTIFY;
import static com.garvitro.monoeye.WheelScreenTest.WRITE;
import static com.garvitro.monoeye.WheelScreenTest.accept;
import static com.garvitro.monoeye.WheelScreenTest.advertise;
import static com.garvitro.monoeye.WheelScreenTest.connect;
import static com.garvitro.monoeye.WheelScreenTest.ffe0;
import static com.garvitro.monoeye.WheelScreenTest.key;
import static com.garvitro.monoeye.WheelScreenTest.service;
import static com.garvitro.monoeye.WheelScreenTest.stream;
import static com.garvitro.monoeye.WheelScreenTest.uuid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.view.KeyEvent;

import app.config.AppConfig;

import com.garvitro.monoeye.BehindGate;
import com.garvitro.monoeye.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import valsaro.protocol.ProtocolId;

/**
 * The wheel's GATT session, begun behind the licence gate: the user connects a wheel from the
 * WHEEL screen, Robolectric's Bluetooth shadows play it, and the app's own callbacks set the
 * session up and write to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BehindGate.class, instrumentedPackages = "com.garvitro.monoeye.licence")
public class WheelSessionTest {
    static final String ADDRESS = "AA:BB:CC:00:00:10";
    static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    static final String NORDIC = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * Characteristic strings take the form uuid:properties, with an optional descriptor suffix. In
     * these tests ":cccd" gives a working CCCD, an empty suffix gives none, and ":x" gives one
     * whose write is refused.
     */
    static final String RX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e:" + WRITE;
    static final String TX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e:" + NOTIFY + ":x";

    MainActivity a;
    DeviceConnector c;

    @Before
    public void behindTheGate() {
        a = BehindGate.start();
        // The connector under test is the activity's own, so the keys and screens drive the same
        // object the assertions read.
        c = a.wheelController;
        // Past the first status poll: it would connect again a chosen wheel that has sent no data.
        idle(200);
    }

    @After
    public void dropTheWheel() {
        c.disconnect();
    }

    /**
     * Returns an empty string when nothing has been written (bytes null), which the tests use to
     * assert that no command went out.
     */
    static String written(BluetoothGatt gatt) {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        StringBuilder hex = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            hex.append(String.format("%02x", bytes[i]));
        }
        return hex.toString();
    }

    /**
     * Reads back the descriptor value the app set on the client configuration descriptor of the
     * given characteristic.
     */
    static byte[] cccd(BluetoothGatt gatt, String service, String characteristic) {
        return gatt.getService(uuid(service)).getCharacteristic(uuid(characteristic))
                .getDescriptor(BleGattManager.CLIENT_CHARACTERISTIC_CONFIG).getValue();
    }

    @Test
    public void sessionSetUpEnablesNotificationsThenSendsTheModelsInit() {
        // RockWheel's name turns the Begode/Veteran layout into KingSong; the model is saved.
        BluetoothGatt gatt = connect(a, ADDRESS, "RW", ffe0(NOTIFY | WRITE, ":cccd"));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).getConnectionPriority());
        assertEquals(ProtocolId.KINGSONG, AppConfig.instance.protocolType);
        assertEquals("KINGSONG", a.settings.wheelPrefs.getString("wheelType", ""));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(gatt, "0000ffe0", "0000ffe1"));
        // The CCCD written, KingSong's init asks for the name (0x9B), then 200 ms later the serial (0x63).
        assertEquals("aa550000000000000000000000000000" + "9b145a5a", written(gatt));
        // The 200 ms idle is the gap between the two init requests; the first assertion, made
        // before it, sees only the name request.
        idle(200);
        assertEquals("aa550000000000000000000000000000" + "63145a5a", written(gatt));

        // Begode/Veteran on an indicating characteristic: "b", then "N" 150 ms later.
        gatt = connect(a, ADDRESS, "GW", ffe0(INDICATE | WRITE, ":cccd"));
        // An indicate-only characteristic gets the indication value, not the notification value,
        // in its CCCD.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, cccd(gatt, "0000ffe0", "0000ffe1"));
        assertEquals("62", written(gatt));
        idle(150);
        assertEquals("4e", written(gatt));
        // Without a CCCD the init goes out at once; after a refused CCCD write, 500 ms later.
        gatt = connect(a, ADDRESS, "GW", ffe0(NOTIFY | WRITE, ""));
        assertEquals("62", written(gatt));
        idle(150); // its "N" goes out before the next wheel connects
        gatt = connect(a, ADDRESS, "GW", ffe0(NOTIFY | WRITE, ":x"));
        // idle(499) then idle(1) pins the delay to exactly 500 ms: nothing has been written at
        // 499, and the init appears at 500.
        idle(499);
        assertEquals("", written(gatt));
        idle(1);
        assertEquals("62", written(gatt));
    }

    @Test
    public void modelComesFromTheGattTablesThenTheServiceFallback() {
        // Each row pairs the model expected with the service layout a wheel offers. Every wheel
        // uses the same address, and the model name serves as the assertion message so a failing
        // row is named.
        Object[][] layouts = {
            {WheelModel.VALSARO, new BluetoothGattService[] {service(NORDIC, RX, TX)}},
            {WheelModel.VALSARO_Z, new BluetoothGattService[] {
                service("0000fff0", "0000fff1:" + NOTIFY + ":x", "0000fff2:" + WRITE)}},
            {WheelModel.INMOTION, new BluetoothGattService[] {
                service("0000ffe0", "0000ffe4:" + NOTIFY + ":x"), service("0000ffe5", "0000ffe9:" + WRITE)}},
            {WheelModel.GOTWAY_VIRTUAL, new BluetoothGattService[] {ffe0(NOTIFY, ":x")}},
            // Not in the tables: the service prefixes decide.
            {WheelModel.INMOTION_V2, new BluetoothGattService[] {service(NORDIC, RX, TX), service("0000180a")}},
            {WheelModel.GOTWAY_VIRTUAL, new BluetoothGattService[] {ffe0(NOTIFY, ":x"), service("0000180a")}},
        };
        for (Object[] layout : layouts) {
            connect(a, ADDRESS, "wheel", (BluetoothGattService[]) layout[1]);
            String expected = layout[0].toString();
            // The saved wheel type must match, and a session must exist, for every known layout.
            assertEquals(expected, layout[0], a.settings.wheelType);
            assertNotNull(expected, c.wheelSession);
        }
        // An unknown layout wires nothing and saves no model.
        connect(a, ADDRESS, "wheel", service("0000180a", "00002a29:" + NOTIFY));
        assertEquals(WheelModel.UNKNOWN, a.settings.wheelType);
        assertNull(c.wheelSession);
    }

    @Test
    public void droppedLinkRescansAndReconnectsUnlessTheUserDisconnected() {
        BluetoothGatt gatt = connect(a, ADDRESS, "GW", ffe0(NOTIFY | WRITE, ":x"));
        BluetoothDevice wheel = gatt.getDevice();
        ShadowBluetoothLeScanner scanner = shadowOf(c.bluetoothAdapter.getBluetoothLeScanner());
        // A link drop reported by the shadow must close the old GATT before any reconnect.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertTrue(shadowOf(gatt).isClosed());
        // 750 ms later it scans, and connects to the wheel when it answers.
        idle(749);
        assertTrue(scanner.getActiveScans().isEmpty());
        idle(1);
        assertEquals(1, scanner.getActiveScans().size());
        advertise(a, wheel, -50);
        BluetoothGatt again = accept(wheel, ffe0(NOTIFY | WRITE, ":x"));
        // The scan stops as soon as the reconnect is accepted.
        assertTrue(scanner.getActiveScans().isEmpty());
        // The old link's notifications are ignored; the new link's reach the session.
        byte[] veteran = {(byte) 0xDC, 0x5A, 0x5C, 32};
        stream(gatt, veteran);
        assertEquals(WheelModel.GOTWAY_VIRTUAL, c.model);
        stream(again, veteran);
        assertEquals(WheelModel.VETERAN, c.model);

        // After the user's Disconnect (WHEEL screen) nothing connects to it again.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shadowOf(again).isClosed());
        idle(750);
        advertise(a, wheel, -50);
        // Two GATTs exist, the first link and the automatic reconnect; no third appears after the
        // user's Disconnect, even once the 750 ms have passed and the wheel advertises.
        assertEquals(2, shadowOf(wheel).getBluetoothGatts().size());
    }

    @Test
    public void headlightAndHornKeysWriteTheWheelsCommands() {
        // Each wheel: DPAD_UP switches the light on, then off; a double SELECT sounds the horn.
        Object[][] wheels = {
            {"RW", new BluetoothGattService[] {ffe0(NOTIFY | WRITE, ":x")}, "aa551201000000000000000000000000" + "73145a5a",
                "aa551301000000000000000000000000" + "73145a5a", "aa550000000000000000000000000000" + "88145a5a"},
            {"GW", new BluetoothGattService[] {ffe0(NOTIFY | WRITE, ":x")}, "51", "45", "62"},
            {"V2", new BluetoothGattService[] {service(NORDIC, RX, TX), service("0000ffe5")},
                "aaaa140360500126", "aaaa140360500027", "aaaa140360510127"},
        };
        for (Object[] wheel : wheels) {
            BluetoothGatt gatt = connect(a, ADDRESS, (String) wheel[0], (BluetoothGattService[]) wheel[1]);
            key(a, KeyEvent.KEYCODE_DPAD_UP);
            // headlightOn flips on each DPAD_UP, and the command sent follows the new state.
            assertTrue(a.telemetry.headlightOn);
            assertEquals(wheel[2], written(gatt));
            key(a, KeyEvent.KEYCODE_DPAD_UP);
            assertFalse(a.telemetry.headlightOn);
            assertEquals(wheel[3], written(gatt));
            key(a, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(wheel[4], written(gatt));
        }
        // Valsaro's light is not switched from the glasses.
        BluetoothGatt gatt = connect(a, ADDRESS, "VS", service(NORDIC, RX, TX));
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(a.headlightOn);
        assertEquals("", written(gatt));
    }

    @Test
    public void inMotionWritesGoOutInTwentyByteChunksAndAFailedOneIsSentAgainLast() {
        BluetoothGatt gatt = connect(a, ADDRESS, "IM", service("0000ffe0", "0000ffe4:" + NOTIFY + ":x"),
                service("0000ffe5", "0000ffe9:" + WRITE));
        // The 22-byte light command: its first 20 bytes fail and come back after 40 ms, behind the end mark.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // 39 then 1 pins the resend to 40 ms. The resent chunk is 20 bytes (40 hex digits), the
        // first 20 of the 22-byte command.
        idle(39);
        assertEquals("", written(gatt));
        idle(1);
        assertEquals("aaaa0d01a5550f01000000000000000805000080", written(gatt));
    }
}
