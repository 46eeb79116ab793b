package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.view.KeyEvent;

import app.config.AppConfig;

import com.garvitro.monoeye.BehindGate;
import com.garvitro.monoeye.MainActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valsaro.protocol.GotwayVirtualProtocol;
import valsaro.protocol.ProtocolId;
import valsaro.protocol.VeteranWheelProtocol;

/**
 * The wheel's GATT session, played through Robolectric's Bluetooth shadows, begun behind the
 * licence gate. Opening the GATT (DeviceConnector.connect) is gated, so each test opens it as
 * connect does past its check; the callbacks then run the program's own code up to the next gate.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelSessionTest {
    static final String ADDRESS = "AA:BB:CC:00:00:10";
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    MainActivity a;
    DeviceConnector c;

    @Before
    public void behindTheGate() {
        a = BehindGate.start();
        c = a.wheelController;
        shadowOf(c.bluetoothAdapter).setEnabled(true);
    }

    static UUID uuid(String id) {
        return UUID.fromString(id.length() > 8 ? id : id + "-0000-1000-8000-00805f9b34fb");
    }

    /** A service with characteristics "uuid:properties[:cccd]"; "x" leaves the CCCD unwritable. */
    static BluetoothGattService service(String id, String... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String spec : characteristics) {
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

    /** Opens the GATT as connect() does past its licence check, and lets the wheel accept it. */
    BluetoothGatt connect(String name, BluetoothGattService... services) {
        BluetoothDevice device = c.bluetoothAdapter.getRemoteDevice(ADDRESS);
        c.disconnected = false;
        c.connecting = true;
        c.deviceName = name;
        BluetoothGatt gatt = c.gatt = device.connectGatt(a, false, c.gattCallback, BluetoothDevice.TRANSPORT_LE);
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The main queue's messages, as Looper.dump prints them. */
    static String queue() {
        StringBuilder out = new StringBuilder();
        Looper.getMainLooper().dump(line -> out.append(line).append('\n'), "");
        return out.toString();
    }

    static int queued(String runnable) {
        return queue().split("callback=" + runnable + " ", -1).length - 1;
    }

    void assertRefused(BluetoothGatt gatt) {
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(c.gatt);
        assertNull(c.wheelSession);
        assertTrue(c.disconnected);
    }

    @Test
    public void sessionSetUpDetectsTheModelEnablesNotificationsAndStopsAtTheInitGate() {
        BluetoothGatt gatt = connect("RW", service("0000ffe0", "0000ffe1:" + (NOTIFY | WRITE) + ":cccd"));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).getConnectionPriority());
        // RockWheel's name turns the Begode/Veteran layout into KingSong; the model is saved.
        assertEquals(ProtocolId.KINGSONG, AppConfig.instance.protocolType);
        assertEquals("RW", AppConfig.instance.deviceName);
        assertEquals(WheelModel.KINGSONG, a.settings.wheelType);
        assertEquals("KINGSONG", a.settings.wheelPrefs.getString("wheelType", ""));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // The CCCD write completes, and the init command meets the licence check: it disconnects.
        assertRefused(gatt);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void notificationSetUpBranches() {
        // Indicate-only characteristic: the CCCD gets the indication value.
        BluetoothGatt gatt = connect("V", service("0000ffe0", "0000ffe1:" + (INDICATE | WRITE) + ":cccd"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // No CCCD: the init command goes out at once (and is refused).
        gatt = connect("V", service("0000ffe0", "0000ffe1:" + (NOTIFY | WRITE)));
        assertRefused(gatt);
        // A refused CCCD write: the session stands, and the init is retried after 500 ms.
        gatt = connect("V", service("0000ffe0", "0000ffe1:" + (NOTIFY | WRITE) + ":x"));
        assertSame(GotwayVirtualProtocol.instance, c.wheelSession);
        assertSame(gatt, c.sessionState.gatt);
        idle(499);
        assertNotNull(c.wheelSession);
        idle(1);
        assertRefused(gatt);
    }

    @Test
    public void modelComesFromTheGattTablesThenTheServiceFallback() {
        String nordic = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
        String rx = "6e400002-b5a3-f393-e0a9-e50e24dcca9e:" + WRITE;
        String tx = "6e400003-b5a3-f393-e0a9-e50e24dcca9e:" + NOTIFY + ":x";
        Object[][] layouts = {
            {WheelModel.VALSARO, new BluetoothGattService[] {service(nordic, rx, tx)}},
            {WheelModel.VALSARO_Z, new BluetoothGattService[] {
                service("0000fff0", "0000fff1:" + NOTIFY + ":x", "0000fff2:" + WRITE)}},
            {WheelModel.INMOTION, new BluetoothGattService[] {
                service("0000ffe0", "0000ffe4:" + NOTIFY + ":x"), service("0000ffe5", "0000ffe9:" + WRITE)}},
            {WheelModel.GOTWAY_VIRTUAL, new BluetoothGattService[] {service("0000ffe0", "0000ffe1:" + NOTIFY + ":x")}},
            // Not in the tables: the service prefixes decide.
            {WheelModel.INMOTION_V2, new BluetoothGattService[] {service(nordic, rx, tx), service("0000180a")}},
            {WheelModel.GOTWAY_VIRTUAL, new BluetoothGattService[] {
                service("0000ffe0", "0000ffe1:" + NOTIFY + ":x"), service("0000180a")}},
        };
        for (Object[] layout : layouts) {
            connect("wheel", (BluetoothGattService[]) layout[1]);
            String expected = layout[0].toString();
            assertEquals(expected, layout[0], c.model);
            assertEquals(expected, layout[0], a.settings.wheelType);
            assertNotNull(expected, c.wheelSession);
            c.disconnect();
        }
        // An unknown layout wires nothing and saves no model.
        a.settings.wheelType = WheelModel.UNKNOWN;
        connect("wheel", service("0000180a", "00002a29:" + NOTIFY));
        assertEquals(WheelModel.UNKNOWN, a.settings.wheelType);
        assertNull(c.wheelSession);
        assertNull(c.sessionState.gatt);
    }

    @Test
    public void notificationsOfTheSessionsGattReachItsDecoderAndAStaleGattsAreIgnored() {
        BluetoothGatt gatt = connect("GW", service("0000ffe0", "0000ffe1:" + (NOTIFY | WRITE) + ":x"));
        BluetoothGattCharacteristic ch = gatt.getService(uuid("0000ffe0")).getCharacteristic(uuid("0000ffe1"));
        byte[] veteran = {(byte) 0xDC, 0x5A, 0x5C, 32};
        BluetoothGatt stale = c.bluetoothAdapter.getRemoteDevice(ADDRESS).connectGatt(a, false, c.gattCallback);
        c.gattCallback.onCharacteristicChanged(stale, ch, veteran);
        assertSame(GotwayVirtualProtocol.instance, c.wheelSession);
        // The Begode/Veteran session reads the frame start and hands over to the Veteran decoder.
        c.gattCallback.onCharacteristicChanged(gatt, ch, veteran);
        assertEquals(WheelModel.VETERAN, c.model);
        assertSame(VeteranWheelProtocol.instance, c.wheelSession);
    }

    @Test
    public void droppedLinkRescansForTheWheelUnlessTheUserDisconnected() {
        BluetoothGatt gatt = connect("GW");
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(c.gatt);
        assertFalse(c.connecting);
        assertTrue(queue().contains("when=+750ms callback=app.async.TaskRunnable"));
        int tasks = queued("app.async.TaskRunnable");
        // The rescan for the address runs after 750 ms and meets the licence check: no scan starts.
        idle(750);
        assertEquals(tasks - 1, queued("app.async.TaskRunnable"));
        assertFalse(c.scanning);
        assertTrue(shadowOf(c.bluetoothAdapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // A disconnect the user asked for is not followed by a rescan.
        gatt = connect("GW", service("0000ffe0", "0000ffe1:" + (NOTIFY | WRITE) + ":x"));
        c.disconnect();
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(queue().contains("when=+750ms"));
    }

    @Test
    public void headlightAndHornKeysStopAtTheLicenceCheck() {
        idle(1000); // a device's uptime: a first SELECT is not taken for a second one
        BluetoothGatt gatt = connect("GW", service("0000ffe0", "0000ffe1:" + (NOTIFY | WRITE) + ":x"));
        boolean light = a.invertFlag;
        // DPAD_UP on the camera screen: setLight refuses behind the gate and the flag flips back.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(light, a.invertFlag);
        // A double SELECT asks for the horn; the licence check refuses it too.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(a.lastSelectPressTime > 0);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(0L, a.lastSelectPressTime);
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        assertSame(GotwayVirtualProtocol.instance, c.wheelSession);
    }

    @Test
    public void writesGoOutOneAtATimeInTwentyByteChunksAndAFailedOneIsRetried() {
        BluetoothGatt gatt = connect("IM", service("0000ffe0", "0000ffe4:" + NOTIFY + ":x"),
                service("0000ffe5", "0000ffe9:" + WRITE));
        assertTrue(c.sessionState.splitWrites);
        byte[] command = new byte[45];
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) i;
        }
        shadowOf(gatt).setWriteCharacteristicResult(android.bluetooth.BluetoothStatusCodes.ERROR_UNKNOWN);
        assertTrue(AppConfig.instance.sendCommand(command));
        // The first chunk failed: it left the queue and comes back after 40 ms, at the end.
        assertEquals(2, c.sessionState.writeQueue.size());
        assertFalse(c.sessionState.writeInProgress);
        shadowOf(gatt).setWriteCharacteristicResult(android.bluetooth.BluetoothStatusCodes.SUCCESS);
        idle(40);
        // Each write's callback sends the next chunk: 20-39, 40-44, then 0-19.
        assertTrue(c.sessionState.writeQueue.isEmpty());
        assertArrayEquals(Arrays.copyOf(command, 20), shadowOf(gatt).getLatestWrittenBytes());
        assertFalse(c.sessionState.enqueueWrite(new byte[0]));
    }
}
