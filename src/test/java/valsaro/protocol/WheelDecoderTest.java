package valsaro.protocol;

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

import app.base64url.FrameReceiver;
import app.ble.BleGattManager;
import app.ble.DeviceConnector;
import app.ble.DeviceHolder;
import app.ble.WheelModel;
import app.config.AppConfig;

import com.garvitro.monoeye.BehindGate;
import com.garvitro.monoeye.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each wheel's frames, built from its protocol's layout and cut into 20-byte notifications, go
 * through the connection as the program joins it: WheelGattCallback.onCharacteristicChanged,
 * BleGattManager.handleResponse, the decoder, then DeviceConnector.updateTelemetry. That last step
 * checks the licence, which no test can pass: the raw values reach AppConfig, then the gate
 * refuses, so TelemetryState stays empty and the connector drops the wheel.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelDecoderTest {
    private static final UUID CCCD = BleGattManager.CLIENT_CHARACTERISTIC_CONFIG;
    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    private MainActivity activity;
    private DeviceConnector connector;
    private final AppConfig cfg = AppConfig.instance;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    @Before
    public void behindTheGate() {
        activity = BehindGate.start();
        connector = activity.wheelController;
        connector.disconnect();
        cfg.voltageRaw = -1;
        cfg.scooterName = "";
    }

    /** What onServicesDiscovered sets up for a wheel once connect() has passed the licence. */
    private void join(WheelModel model, FrameReceiver decoder) {
        BluetoothDevice device = connector.bluetoothAdapter.getRemoteDevice("00:11:22:33:44:55");
        gatt = device.connectGatt(activity, false, connector.gattCallback, BluetoothDevice.TRANSPORT_LE);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), 0);
        notify = new BluetoothGattCharacteristic(UUID.randomUUID(), 0x10, 0);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(), 0x08, 0x10);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        connector.gatt = gatt;
        connector.disconnected = false;
        connector.model = model;
        connector.wheelSession = decoder;
        cfg.protocolType = model.wl;
        BleGattManager manager = connector.sessionState;
        manager.gatt = gatt;
        manager.writeCharacteristic = write;
        manager.splitWrites = model == WheelModel.INMOTION;
        manager.connection = new DeviceHolder(connector);
    }

    /** The wheel's byte stream, as BLE hands it over in notifications of at most 20 bytes. */
    private void receive(byte[]... frames) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            stream.write(frame, 0, frame.length);
        }
        byte[] all = stream.toByteArray();
        for (int i = 0; i < all.length; i += 20) {
            connector.gattCallback.onCharacteristicChanged(gatt, notify,
                    Arrays.copyOfRange(all, i, Math.min(all.length, i + 20)));
        }
    }

    private byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    private void assertGateRefused() {
        assertEquals(0, activity.dialogState.lastDataTime);
        assertEquals(0f, activity.dialogState.voltage, 0f);
        assertTrue(connector.disconnected);
        assertNull(connector.wheelSession);
        assertTrue(shadowOf(gatt).isClosed());
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static void put(byte[] b, int offset, long value, int size, boolean bigEndian) {
        for (int i = 0; i < size; i++) {
            b[offset + (bigEndian ? size - 1 - i : i)] = (byte) (value >> (8 * i));
        }
    }

    private static byte[] kingSong(int type) {
        byte[] f = new byte[20];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[16] = (byte) type;
        f[17] = 0x14;
        f[18] = 0x5A;
        f[19] = 0x5A;
        return f;
    }

    @Test
    public void kingSongFramesReachTheConfigUntilTheGateRefuses() {
        join(WheelModel.KINGSONG, new KingSongProtocol());
        byte[] live = kingSong(0xA9);
        put(live, 2, 8000, 2, false);
        put(live, 4, 2550, 2, false);
        put(live, 6, 1, 2, false); // distance: high word, then low word
        put(live, 8, 0xE240, 2, false);
        put(live, 10, -150, 2, false);
        put(live, 12, 4550, 2, false);
        byte[] broken = live.clone();
        broken[19] = 0;
        byte[] name = kingSong(0xBB);
        System.arraycopy("KS-16X".getBytes(), 0, name, 2, 6);

        receive(broken, name);
        assertEquals(-1, cfg.voltageRaw);
        assertEquals("KS-16X", cfg.modelName);
        assertNotNull(connector.wheelSession);
        receive(live);
        assertEquals(8000, cfg.voltageRaw);
        assertEquals(2550, cfg.wheelSpeedRaw);
        assertEquals(123456, cfg.odometerRaw);
        assertEquals(-150, cfg.currentRaw);
        assertEquals(4550, cfg.mosTempRaw);
        assertEquals(82, cfg.batteryPercent);
        assertGateRefused();

        byte[] trip = kingSong(0xB9);
        put(trip, 2, 0, 2, false);
        put(trip, 4, 4321, 2, false);
        put(trip, 14, 3900, 2, false);
        byte[] output = kingSong(0xF5);
        output[15] = 73;
        KingSongProtocol decoder = new KingSongProtocol();
        assertTrue(decoder.feed(trip) && decoder.feed(output));
        assertEquals(4321, cfg.tripRaw);
        assertEquals(3900, cfg.motorTempAltRaw);
        assertEquals(7300, cfg.pwmAltRaw);
    }

    private static byte[] begode(int voltage, int speed, long trip, int current) {
        byte[] f = new byte[24];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        put(f, 2, voltage, 2, true);
        put(f, 4, speed, 2, true);
        put(f, 6, trip, 4, true);
        put(f, 10, current, 2, true);
        f[19] = 0x18;
        Arrays.fill(f, 20, 24, (byte) 0x5A);
        return f;
    }

    @Test
    public void begodeIsFoundBehindTheSharedServiceAndDecoded() {
        join(WheelModel.GOTWAY_VIRTUAL, new GotwayVirtualProtocol());
        byte[] broken = begode(1, 1, 1, 1);
        broken[23] = 0;
        receive(begode(1, 1, 1, 1), broken);
        // The first frame told Begode from Veteran: the session is now the Begode decoder.
        assertSame(ProtocolFactory.getInstance(), connector.wheelSession);
        assertEquals(WheelModel.GOTWAY, connector.model);
        assertEquals(WheelModel.GOTWAY, activity.settings.wheelType);
        assertEquals(-1, cfg.voltageRaw);

        receive(begode(6000, 1000, 70000, -520));
        assertEquals(6000, cfg.voltageRaw);
        assertEquals(3600, cfg.wheelSpeedRaw);
        assertEquals(70000, cfg.tripRaw);
        assertEquals(-520, cfg.currentRaw);
        assertEquals(3653, cfg.mosTempRaw);
        assertEquals(52, cfg.batteryPercent);
        assertGateRefused();
    }

    private static byte[] veteran(int length, int voltage) {
        byte[] f = new byte[length + 4];
        f[0] = (byte) 0xDC;
        f[1] = 0x5A;
        f[2] = 0x5C;
        f[3] = (byte) length;
        put(f, 4, voltage, 2, true);
        put(f, 6, 305, 2, true);
        put(f, 8, 12345, 2, true); // distances: low word first
        put(f, 12, 0xD687, 2, true);
        put(f, 14, 0x12, 2, true);
        put(f, 16, -123, 2, true);
        put(f, 18, 3512, 2, true);
        put(f, 32, -250, 2, true);
        put(f, 34, 4550, 2, true);
        if (length > 38) {
            CRC32 crc = new CRC32();
            crc.update(f, 0, f.length - 4);
            put(f, f.length - 4, crc.getValue(), 4, true);
        }
        return f;
    }

    @Test
    public void veteranIsFoundBehindTheSharedServiceAndChecked() {
        VeteranWheelProtocol.instance = null;
        join(WheelModel.GOTWAY_VIRTUAL, new GotwayVirtualProtocol());
        byte[] broken = veteran(42, 10080);
        broken[5] ^= 1;
        receive(veteran(32, 1), bytes(0xDC, 0x5A, 0x5C, 4, 1, 2, 3, 4), broken);
        assertSame(VeteranWheelProtocol.instance, connector.wheelSession);
        assertEquals(WheelModel.VETERAN, activity.settings.wheelType);
        assertEquals(-1, cfg.voltageRaw);

        receive(veteran(42, 10080));
        assertEquals(10080, cfg.voltageRaw);
        assertEquals(3050, cfg.wheelSpeedRaw);
        assertEquals(12345, cfg.tripRaw);
        assertEquals(1234567, cfg.odometerRaw);
        assertEquals(-1230, cfg.currentRaw);
        assertEquals(3512, cfg.mosTempRaw);
        assertEquals(-2.5, cfg.pitchRaw, 1e-9);
        assertEquals(4550, cfg.pwmAltRaw);
        assertGateRefused();
    }

    private static byte[] valsaro(int target, int register, byte[] payload) {
        Frame frame = new Frame();
        frame.length = payload.length + 2;
        frame.source = 0x23;
        frame.target = target;
        frame.command = register;
        frame.payload = payload;
        return frame.encode();
    }

    @Test
    public void valsaroLoadsItsKeyThenReadsScrambledFrames() {
        ValsaroDecoder decoder = ValsaroDecoder.getInstance();
        join(WheelModel.VALSARO, decoder);
        DvrAttachTask poll = new DvrAttachTask(decoder);
        poll.run();
        assertArrayEquals(bytes(0x55, 0xAA, 0x02, 0x16, 0x5B, 0x00, 0x8C, 0xFF), written());

        receive(valsaro(0x5B, 0, KEY));
        assertArrayEquals(KEY, ValsaroDecoder.scrambleKey);
        poll.run();
        // The serial number request 03 20 01 10 0E BD FF, scrambled from its second byte on.
        assertArrayEquals(bytes(0x55, 0xAA, 0x03, 0x21, 0x03, 0x13, 0x0A, 0xB8, 0xF9), written());

        byte[] serial = valsaro(0x01, 0x10, "VS123456789012".getBytes());
        byte[] broken = serial.clone();
        broken[9] ^= 1;
        receive(broken);
        assertEquals("", cfg.scooterName);
        receive(serial);
        assertEquals("Valsaro VS123456789012", cfg.scooterName);
        assertGateRefused();
        assertArrayEquals(new byte[16], ValsaroDecoder.scrambleKey);
    }

    @Test
    public void valsaroRegistersFillTheirFields() {
        ValsaroDecoder decoder = ValsaroDecoder.getInstance();
        assertTrue(decoder.feed(valsaro(0x01, 0x1A, bytes(0x46, 0x01))));
        assertEquals("1.4.6", cfg.firmwareVersion);

        byte[] live = new byte[32];
        put(live, 8, 1800, 2, false);
        put(live, 10, 8400, 2, false);
        put(live, 14, 600, 4, false);
        put(live, 22, 1234, 2, false);
        put(live, 24, 250, 2, false);
        put(live, 26, -40, 2, false);
        assertTrue(decoder.feed(valsaro(0x01, 0xB0, live)));
        assertEquals(1800, cfg.wheelSpeedRaw);
        assertEquals(8400, cfg.voltageRaw);
        assertEquals(250, cfg.currentRaw);
        assertEquals(-40, cfg.amperageRaw);
        assertEquals(600, cfg.tripSeconds);
        assertEquals(12340, cfg.odometerRaw);
        assertFalse(decoder.feed(valsaro(0x01, 0xB0, new byte[30])));

        // The split registers: nothing is posted until the last one brings speed and amperage.
        assertFalse(decoder.feed(valsaro(0x01, 0x20, bytes(0, 0, 0x88, 0x13, 0xD0, 0x20))));
        assertFalse(decoder.feed(valsaro(0x01, 0x3A, bytes(0, 0, 0x10, 0x0E, 0, 0))));
        assertFalse(decoder.feed(valsaro(0x01, 0x27, bytes(0, 0, 0, 0, 0x64, 0))));
        assertTrue(decoder.feed(valsaro(0x01, 0x26, bytes(0xC4, 0x09, 0xD4, 0xFE))));
        assertEquals(2500, cfg.wheelSpeedRaw);
        assertEquals(8400, cfg.voltageRaw);
        assertEquals(-300, cfg.amperageRaw);
        assertEquals(3600, cfg.tripSeconds);
        assertEquals(1000, cfg.odometerRaw);
    }

    private static byte[] valsaroZ(int source, int parameter, byte[] payload) {
        OutgoingFrame frame = new OutgoingFrame();
        frame.length = payload.length;
        frame.source = source;
        frame.target = DeviceId.App.getValue();
        frame.command = source == DeviceId.KeyGenerator.getValue() ? CommandType.GetKey.getValue() : 0x04;
        frame.parameter = parameter;
        frame.payload = payload;
        return frame.encode();
    }

    @Test
    public void valsaroZPollsAndDecodesOnOneDecoderWithTheKeyItWasGiven() {
        ScrambleTable session = ScrambleTable.create();
        join(WheelModel.VALSARO_Z, session);
        // sendInitCommand starts the poll on getInstance(): the session itself.
        ScrambleTable polled = ScrambleTable.getInstance();
        assertSame(session, polled);
        PollTask poll = new PollTask(polled, 2);
        poll.run();
        assertArrayEquals(bytes(0x5A, 0xA5, 0x00, 0x3E, 0x16, 0x5B, 0x00, 0x50, 0xFF), written());

        receive(valsaroZ(0x16, 0, KEY));
        assertArrayEquals(KEY, ScrambleTable.key);
        poll.run();
        // Controller live data, 01 3E 14 01 B0 20 DB FE, scrambled from its second byte on.
        assertArrayEquals(bytes(0x5A, 0xA5, 0x01, 0x3F, 0x16, 0x02, 0xB4, 0x25, 0xDD, 0xF9), written());

        byte[] cells = new byte[32];
        for (int i = 0; i < 15; i++) {
            put(cells, 2 * i, 3700 + i, 2, false);
        }
        byte[] live = new byte[32];
        put(live, 8, 77, 2, false);
        put(live, 10, 2345, 2, false);
        put(live, 14, 98765, 4, false);
        put(live, 18, 150, 2, false);
        put(live, 22, 312, 2, false);
        put(live, 24, 5890, 2, false);
        put(live, 26, -420, 2, false);
        byte[] broken = valsaroZ(0x14, 0xB0, live);
        broken[20] ^= 1;
        receive(valsaroZ(0x11, 0x40, cells), broken);
        assertEquals(15, cfg.firstBattery.cellCount);
        assertEquals(3.714, cfg.firstBattery.maxCellVoltage, 1e-9);
        assertEquals(-1, cfg.voltageRaw);

        receive(valsaroZ(0x14, 0xB0, live));
        assertEquals(77, cfg.batteryPercent);
        assertEquals(2345, cfg.wheelSpeedRaw);
        assertEquals(98765, cfg.odometerRaw);
        assertEquals(1500, cfg.tripRaw);
        assertEquals(3120, cfg.mosTempRaw);
        assertEquals(5890, cfg.voltageRaw);
        assertEquals(-420, cfg.currentRaw);
        assertGateRefused();
    }

    private static byte[] inMotion(byte[] ex, boolean corrupt) {
        byte[] body = new byte[16 + ex.length + 1];
        put(body, 0, 0x0F550113, 4, false);
        put(body, 4, ex.length, 4, false);
        body[12] = (byte) 0xFE;
        body[13] = 5;
        System.arraycopy(ex, 0, body, 16, ex.length);
        int sum = 0;
        for (int i = 0; i < body.length - 1; i++) {
            sum += body[i] & 0xFF;
        }
        body[body.length - 1] = (byte) (sum + (corrupt ? 1 : 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0xAA);
        for (byte b : body) {
            if (b == (byte) 0xAA || b == 0x55 || b == (byte) 0xA5) {
                out.write(0xA5);
            }
            out.write(b);
        }
        out.write(0x55);
        out.write(0x55);
        return out.toByteArray();
    }

    @Test
    public void inMotionUnescapesAndChecksItsFrames() {
        InMotionDecoder.instance = null;
        join(WheelModel.INMOTION, InMotionDecoder.getInstance());
        byte[] ex = new byte[60];
        put(ex, 0, 5 * 65536, 4, false);
        put(ex, 12, 38120, 4, false);
        put(ex, 16, 38120, 4, false);
        put(ex, 20, 1234, 4, false);
        put(ex, 24, 0x20AA, 4, false);
        ex[32] = 45;
        ex[34] = 50;
        put(ex, 44, 100000, 4, false);
        put(ex, 48, 2500, 4, false);
        receive(inMotion(ex, true));
        assertEquals(-1, cfg.voltageRaw);

        receive(inMotion(ex, false));
        assertEquals(5.0, cfg.pitchRaw, 1e-9);
        assertEquals(3600, cfg.wheelSpeedRaw);
        assertEquals(1234, cfg.currentRaw);
        assertEquals(0x20AA, cfg.voltageRaw);
        assertEquals(4500, cfg.mosTempRaw);
        assertEquals(50, cfg.motorTempRaw);
        assertEquals(100000, cfg.odometerRaw);
        assertEquals(2500, cfg.tripRaw);
        assertGateRefused();
    }

    private static byte[] inMotionV2(byte[] data, boolean corrupt) {
        byte[] body = new byte[data.length + 4];
        body[0] = 0x14;
        body[1] = (byte) (data.length + 1);
        body[2] = 0x04;
        System.arraycopy(data, 0, body, 3, data.length);
        for (int i = 0; i < body.length - 1; i++) {
            body[body.length - 1] ^= body[i];
        }
        body[body.length - 1] ^= corrupt ? 1 : 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0xAA);
        for (byte b : body) {
            if (b == (byte) 0xAA || b == (byte) 0xA5) {
                out.write(0xA5);
            }
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void inMotionV2ListensOnTheNordicTxAndDecodesRealTimeData() {
        BluetoothDevice device = connector.bluetoothAdapter.getRemoteDevice("00:11:22:33:44:66");
        gatt = device.connectGatt(activity, false, connector.gattCallback, BluetoothDevice.TRANSPORT_LE);
        connector.gatt = gatt;
        connector.disconnected = false;
        BluetoothGattService uart = new BluetoothGattService(GattUuids.INMOTION_V2_SERVICE, 0);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(
                UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), 0x0C, 0x10);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(
                UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"), 0x10, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, 0x10));
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, 0x10));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GattUuids.INMOTION_SERVICE_2, 0));
        gatt.discoverServices();
        assertEquals(WheelModel.INMOTION_V2, activity.settings.wheelType);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(CCCD).getValue());
        assertNull(rx.getDescriptor(CCCD).getValue());
        // The descriptor write leads to the init command, which the licence gate refuses.
        assertGateRefused();

        join(WheelModel.INMOTION_V2, new DvrHudSharedState());
        byte[] data = new byte[20];
        put(data, 0, 0x20AA, 2, false);
        put(data, 2, -250, 2, false);
        put(data, 4, 2750, 2, false);
        put(data, 8, 1500, 2, false);
        put(data, 12, 1234, 2, false);
        data[16] = (byte) (0x80 | 76);
        receive(inMotionV2(data, true));
        assertEquals(-1, cfg.voltageRaw);
        receive(inMotionV2(data, false));
        assertEquals(0x20AA, cfg.voltageRaw);
        assertEquals(-250, cfg.currentRaw);
        assertEquals(2750, cfg.wheelSpeedRaw);
        assertEquals(150000, cfg.powerRaw);
        assertEquals(12340, cfg.tripRaw);
        assertEquals(76, cfg.batteryPercent);
        assertGateRefused();
    }

    @Test
    public void lightAndHornCommandsAreBuiltAsEachProtocolNeeds() {
        KingSongProtocol kingSong = new KingSongProtocol();
        join(WheelModel.KINGSONG, kingSong);
        kingSong.setLightMode(1);
        byte[] lightOn = kingSong(0x73);
        lightOn[2] = 0x12;
        lightOn[3] = 0x01;
        assertArrayEquals(lightOn, written());
        kingSong.setLightMode(0);
        assertEquals(0x13, written()[2]);
        kingSong.sendHorn();
        assertEquals((byte) 0x88, written()[16]);

        ProtocolFactory begode = ProtocolFactory.create();
        begode.setLightMode(1);
        assertEquals("Q", new String(written()));
        begode.setLightMode(0);
        assertEquals("E", new String(written()));
        begode.sendHorn();
        assertEquals("b", new String(written()));

        new VeteranWheelProtocol().setLightFlag(true);
        assertEquals("SetLightON", new String(written()));
        new VeteranWheelProtocol().setLightFlag(false);
        assertEquals("SetLightOFF", new String(written()));

        new DvrHudSharedState().setLightFlag(true);
        assertArrayEquals(bytes(0xAA, 0xAA, 0x14, 0x03, 0x60, 0x50, 0x01, 0x26), written());
    }
}
