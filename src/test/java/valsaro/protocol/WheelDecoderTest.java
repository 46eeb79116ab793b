/*
 * Tests that feed hand-built frames for KingSong, Begode, Veteran, Valsaro, Valsaro Z, InMotion
 * and InMotion V2 wheels into the app's GATT connection. They check what the decoders put into the
 * HUD's TelemetryState and AppConfig, and what requests the poll timers write. Each test first
 * connects through WheelScreenTest.connect with the service layout of its family. Most then send a
 * corrupted frame and check that lastDataTime stays 0, which shows the frame check rejects it
 * before any value is shown. The setup idles past the first status poll, and the teardown
 * disconnects so no poll timer outlives a test. The last test checks that a second wheel inherits
 * none of the first wheel's values or alarm beeps.
 */
package valsaro.protocol;

import static com.garvitro.monoeye.HudViewTest.idle;
import static com.garvitro.monoeye.WheelScreenTest.NOTIFY;
import static com.garvitro.monoeye.WheelScreenTest.WRITE;
import static com.garvitro.monoeye.WheelScreenTest.ffe0;
import static com.garvitro.monoeye.WheelScreenTest.key;
import static com.garvitro.monoeye.WheelScreenTest.service;
import static com.garvitro.monoeye.WheelScreenTest.stream;
import static com.garvitro.monoeye.WheelScreenTest.until;
import static com.garvitro.monoeye.WheelScreenTest.uuid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.KeyEvent;

import app.ble.BleGattManager;
import app.ble.WheelModel;
import app.config.AppConfig;
import app.util.ValueHolder;

import com.garvitro.monoeye.AlarmTonePlayer;
import com.garvitro.monoeye.BehindGate;
import com.garvitro.monoeye.MainActivity;
import com.garvitro.monoeye.TelemetryState;
import com.garvitro.monoeye.WheelScreenTest;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each wheel's frames, built from its protocol's layout, come in through the connection the app
 * made (the WHEEL screen, connectGatt, the callback it registered) in 20-byte notifications, and
 * their values reach the HUD's TelemetryState. The wheels that only answer requests get them from
 * the app's own poll timer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BehindGate.class, instrumentedPackages = "com.garvitro.monoeye.licence")
public class WheelDecoderTest {
    /**
     * Device address of the fake wheel; the last test connects a second wheel at a different
     * address.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Nordic UART service, with RX for writes and TX for notifications; Valsaro and InMotion V2
     * are connected behind it.
     */
    private static final String NORDIC = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String RX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String TX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * The key the fake key generator hands out; the expected scrambled poll requests in both
     * Valsaro tests were computed with it, so they change if it changes.
     */
    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    private MainActivity activity;
    private TelemetryState hud;
    /**
     * Global config where the decoders store the model name, scooter name, firmware version and
     * battery details.
     */
    private final AppConfig cfg = AppConfig.instance;
    private BluetoothGatt gatt;

    @Before
    public void behindTheGate() {
        activity = BehindGate.start();
        // The telemetry behind the HUD; every decoded value is read from here.
        hud = activity.hudView.telemetry;
        // Past the first status poll: it would connect again a chosen wheel that has sent no data.
        idle(200);
    }

    @After
    public void dropTheWheel() {
        activity.wheelController.disconnect(); // stops the poll timers
    }

    private void connect(String name, BluetoothGattService... services) {
        // Keeps the connection so that receive and written always work on the current wheel.
        gatt = WheelScreenTest.connect(activity, ADDRESS, name, services);
    }

    private void receive(byte[]... frames) {
        // Each frame goes out as 20-byte notifications, so frames longer than 20 bytes test the
        // decoder's reassembly.
        stream(gatt, frames);
    }

    private byte[] written() {
        // The latest bytes the app wrote to any characteristic on the shadowed connection.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** The poll timer writes this request. */
    private void polled(byte[] request) {
        // Waits for the poll timer rather than expecting the request at once; on failure the
        // message shows what was written last.
        assertTrue(Arrays.toString(written()), until(() -> Arrays.equals(request, written())));
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Casting keeps only the low 8 bits, so callers can write 0xAA or 0xFE as plain ints.
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static void put(byte[] b, int offset, long value, int size, boolean bigEndian) {
        for (int i = 0; i < size; i++) {
            // Writes the low size bytes of value, least significant first or last: 8000 (0x1F40)
            // at offset 2 little-endian gives b[2]=0x40 and b[3]=0x1F. A negative value such as
            // -150 gives its two's complement, 0x6A then 0xFF.
            b[offset + (bigEndian ? size - 1 - i : i)] = (byte) (value >> (8 * i));
        }
    }

    private static byte[] kingSong(int type) {
        // A 20-byte KingSong frame with header AA 55, the frame type at byte 16, then 14 5A 5A;
        // callers fill bytes 2 to 15.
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
    public void kingSongFramesReachTheHud() {
        // The shared FFE0 service with one characteristic that notifies and takes writes, and has
        // a CCCD.
        connect("RW", ffe0(NOTIFY | WRITE, ":cccd"));
        byte[] live = kingSong(0xA9);
        put(live, 2, 8000, 2, false);
        put(live, 4, 2550, 2, false);
        put(live, 10, -150, 2, false);
        put(live, 12, 4550, 2, false);
        byte[] broken = live.clone();
        // The broken frame differs from the live one only in its last tail byte, so rejecting it
        // shows the tail is checked.
        broken[19] = 0;
        byte[] name = kingSong(0xBB);
        System.arraycopy("KS-16X".getBytes(), 0, name, 2, 6);

        receive(broken, name);
        assertEquals("KS-16X", cfg.modelName);
        // The name frame set the model, yet lastDataTime is still 0: a name frame does not count
        // as live data, and the broken frame was dropped.
        assertEquals(0, hud.lastDataTime);
        receive(live);
        // 8000 / 100 = 80 V, 2550 / 100 = 25.5 km/h, -150 / 100 = -1.5 A, 4550 / 100 = 45.5 °C,
        // truncated to 45. No byte carries the battery; 82 comes from the decoder's own
        // calculation.
        assertEquals(80f, hud.voltage, 0f);
        assertEquals(25.5f, hud.wheelSpeed, 1e-4f);
        assertEquals(-1.5f, hud.current, 0f);
        assertEquals(45, hud.mosTemp);
        assertEquals(82f, hud.battery, 0f);

        byte[] trip = kingSong(0xB9);
        put(trip, 2, 1, 2, false); // distance: high word, then low word
        put(trip, 4, 0xE240, 2, false);
        put(trip, 14, 3900, 2, false);
        byte[] output = kingSong(0xF5);
        output[15] = 73;
        receive(trip, output);
        // High word 1 and low word 0xE240 make 0x1E240 = 123456, shown as 123.456; 3900 / 100
        // gives a motor temperature of 39.
        assertEquals(123.456f, hud.tripMeters, 1e-3f);
        assertEquals(39, hud.motorTemp);
        assertEquals(73f, hud.pwm, 0f);
    }

    private static byte[] begode(int voltage, int speed, long trip, int current) {
        // A 24-byte big-endian Begode frame: header 55 AA, 0x18 at byte 19 and four 5A tail bytes;
        // the two temperature bytes at 12 and 13 stay zero.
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
        connect("GW", ffe0(NOTIFY | WRITE, ":cccd"));
        byte[] broken = begode(1, 1, 1, 1);
        // Zeroing the last tail byte gives a frame that must be rejected.
        broken[23] = 0;
        receive(begode(1, 1, 1, 1), broken);
        // The first frame told Begode from Veteran: the session is now the Begode decoder.
        assertSame(GotwayDecoder.getInstance(), activity.wheelController.wheelSession);
        assertEquals(WheelModel.GOTWAY, activity.settings.wheelType);
        assertEquals(0, hud.lastDataTime);

        receive(begode(6000, 1000, 70000, -520));
        // 6000 / 100 = 60 V, speed 1000 × 0.036 = 36 km/h, 70000 / 1000 = 70, and -520 / 100 =
        // -5.2 A. The temperature bytes are zero yet read 36, so the decoder adds an offset to the
        // raw value, and the battery 52 is computed from the voltage.
        assertEquals(60f, hud.voltage, 0f);
        assertEquals(36f, hud.wheelSpeed, 0f);
        assertEquals(70f, hud.tripMeters, 0f);
        assertEquals(-5.2f, hud.current, 1e-4f);
        assertEquals(36, hud.mosTemp);
        assertEquals(52f, hud.battery, 0f);
    }

    private static byte[] veteran(int length, int voltage) {
        // A Veteran frame of length + 4 bytes: header DC 5A 5C, the length byte, then big-endian
        // fields. Only frames longer than 38 end in a CRC32 over all bytes before it.
        byte[] f = new byte[length + 4];
        f[0] = (byte) 0xDC;
        f[1] = 0x5A;
        f[2] = 0x5C;
        f[3] = (byte) length;
        put(f, 4, voltage, 2, true);
        put(f, 6, 305, 2, true);
        // The trip at bytes 8 to 11 is stored low word first: 12345 here, then a high word of 0.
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
        connect("GW", ffe0(NOTIFY | WRITE, ":cccd"));
        byte[] broken = veteran(42, 10080);
        broken[5] ^= 1;
        // The 32-length frame identifies the wheel and carries no CRC. The 4-length frame is too
        // short. The 42-length frame had a voltage byte flipped after its CRC was computed, so it
        // fails the check; none of the three moves lastDataTime.
        receive(veteran(32, 1), bytes(0xDC, 0x5A, 0x5C, 4, 1, 2, 3, 4), broken);
        assertEquals(WheelModel.VETERAN, activity.settings.wheelType);
        assertEquals(0, hud.lastDataTime);

        receive(veteran(42, 10080));
        // 10080 / 100 = 100.8 V, 305 / 10 = 30.5 km/h, trip 12345 / 1000 = 12.345, -123 / 10 =
        // -12.3 A, 3512 / 100 gives 35, pitch -250 / 100 = -2.5, PWM 4550 / 100 = 45.5.
        assertEquals(100.8f, hud.voltage, 1e-4f);
        assertEquals(30.5f, hud.wheelSpeed, 1e-4f);
        assertEquals(12.345f, hud.tripMeters, 1e-4f);
        assertEquals(-12.3f, hud.current, 1e-4f);
        assertEquals(35, hud.mosTemp);
        assertEquals(-2.5f, hud.pitch, 0f);
        assertEquals(45.5f, hud.pwm, 1e-4f);
        // Veteran's light command is text.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        // The up key toggles the headlight, so the text written must match the state after the
        // toggle.
        assertEquals(hud.headlightOn ? "SetLightON" : "SetLightOFF", new String(written()));
    }

    private static byte[] valsaro(int target, int register, byte[] payload) {
        Frame frame = new Frame();
        // The length counts the payload plus 2; the source is always 0x23, and the register goes
        // in as the command.
        frame.length = payload.length + 2;
        frame.source = 0x23;
        frame.target = target;
        frame.command = register;
        frame.payload = payload;
        return frame.encode();
    }

    @Test
    public void valsaroLoadsItsKeyThenReadsScrambledRegisters() {
        connect("VS", service(NORDIC, RX + ":" + WRITE, TX + ":" + NOTIFY + ":cccd"));
        // The key generator's answer, then the poll's serial number request 03 20 01 10 0E BD FF,
        // scrambled from its second byte on.
        receive(valsaro(0x5B, 0, KEY));
        polled(bytes(0x55, 0xAA, 0x03, 0x21, 0x03, 0x13, 0x0A, 0xB8, 0xF9));

        byte[] serial = valsaro(0x01, 0x10, "VS123456789012".getBytes());
        byte[] broken = serial.clone();
        // Flipping one byte past the header corrupts the frame, so its check fails and nothing
        // reaches the HUD.
        broken[9] ^= 1;
        receive(broken);
        assertEquals(0, hud.lastDataTime);
        receive(serial, valsaro(0x01, 0x1A, bytes(0x46, 0x01)));
        assertEquals("Valsaro VS123456789012", cfg.scooterName);
        // Register 1A bytes 46 01 read little-endian as 0x0146, shown as 1.4.6; the serial is
        // shown with the brand before it.
        assertEquals("1.4.6", cfg.firmwareVersion);

        byte[] live = new byte[32];
        put(live, 8, 1800, 2, false);
        put(live, 10, 8400, 2, false);
        put(live, 24, 250, 2, false);
        // The second B0 frame carries 30 zero bytes instead of 32, and the values after it are
        // still those of the first frame: 1800 → 18 km/h, 8400 → 84 V, 250 → 2.5 A. So a short B0
        // payload is ignored.
        receive(valsaro(0x01, 0xB0, live), valsaro(0x01, 0xB0, new byte[30]));
        assertEquals(18f, hud.wheelSpeed, 0f);
        assertEquals(84f, hud.voltage, 0f);
        assertEquals(2.5f, hud.current, 0f);

        // The split registers: nothing is shown until the last one brings the speed.
        receive(valsaro(0x01, 0x20, bytes(0, 0, 0x88, 0x13, 0x10, 0x27)), valsaro(0x01, 0x3A, bytes(0, 0, 0x10, 0x0E, 0, 0)),
                valsaro(0x01, 0x27, bytes(0, 0, 0, 0, 0x64, 0)));
        // Registers 20, 3A and 27 alone leave the voltage at 84 from the earlier B0 frame.
        assertEquals(84f, hud.voltage, 0f);
        receive(valsaro(0x01, 0x26, bytes(0xC4, 0x09, 0xD4, 0xFE)));
        // Register 26 bytes C4 09 give 2500, that is 25 km/h. Only now does the voltage 100 show,
        // from bytes 10 27 (10000) of register 20, at the same scale as 8400 → 84.
        assertEquals(25f, hud.wheelSpeed, 0f);
        assertEquals(100f, hud.voltage, 0f);
    }

    private static byte[] valsaroZ(int source, int parameter, byte[] payload) {
        OutgoingFrame frame = new OutgoingFrame();
        frame.length = payload.length;
        frame.source = source;
        frame.target = DeviceId.App.getValue();
        // Only a frame from the key generator carries the GetKey command; every other source
        // answers with command 0x04.
        frame.command = source == DeviceId.KeyGenerator.getValue() ? CommandType.GetKey.getValue() : 0x04;
        frame.parameter = parameter;
        frame.payload = payload;
        return frame.encode();
    }

    @Test
    public void valsaroZPollsForItsKeyThenReadsScrambledFrames() {
        // Service FFF0, with FFF1 notifying and FFF2 taking writes.
        connect("VZ", service("0000fff0", "0000fff1:" + NOTIFY + ":cccd", "0000fff2:" + WRITE));
        // Before any key has arrived, the poll timer asks for one.
        polled(bytes(0x5A, 0xA5, 0x00, 0x3E, 0x16, 0x5B, 0x00, 0x50, 0xFF));
        receive(valsaroZ(0x16, 0, KEY));
        // Controller live data, 01 3E 14 01 B0 20 DB FE, scrambled from its second byte on.
        polled(bytes(0x5A, 0xA5, 0x01, 0x3F, 0x16, 0x02, 0xB4, 0x25, 0xDD, 0xF9));

        byte[] cells = new byte[32];
        for (int i = 0; i < 15; i++) {
            // Fifteen cells of 3700 to 3714 mV, little-endian; the sixteenth slot, bytes 30 and
            // 31, stays zero.
            put(cells, 2 * i, 3700 + i, 2, false);
        }
        byte[] live = new byte[32];
        put(live, 8, 77, 2, false);
        put(live, 10, 2345, 2, false);
        put(live, 18, 150, 2, false);
        put(live, 22, 312, 2, false);
        put(live, 24, 5890, 2, false);
        put(live, 26, -420, 2, false);
        byte[] broken = valsaroZ(0x14, 0xB0, live);
        // The corruption lands inside the live payload, so the frame's check fails.
        broken[20] ^= 1;
        receive(valsaroZ(0x11, 0x40, cells), broken);
        assertEquals(15, cfg.firstBattery.cellCount);
        assertEquals(3.714, cfg.firstBattery.maxCellVoltage, 1e-9);
        // The cell frame filled the battery details (15 non-zero cells, highest 3714 mV = 3.714
        // V), yet lastDataTime stays 0: cell data is not live data, and the broken frame was
        // dropped.
        assertEquals(0, hud.lastDataTime);

        receive(valsaroZ(0x14, 0xB0, live));
        // Battery 77, 2345 / 100 = 23.45 km/h, 150 / 100 = 1.5, 312 / 10 gives 31, 5890 / 100 =
        // 58.9 V, -420 / 100 = -4.2 A.
        assertEquals(77f, hud.battery, 0f);
        assertEquals(23.45f, hud.wheelSpeed, 1e-4f);
        assertEquals(1.5f, hud.tripMeters, 0f);
        assertEquals(31, hud.mosTemp);
        assertEquals(58.9f, hud.voltage, 1e-4f);
        assertEquals(-4.2f, hud.current, 1e-4f);
    }

    private static byte[] inMotion(byte[] ex, boolean corrupt) {
        // The body is a 16-byte header, the extra data, and one checksum byte equal to the low 8
        // bits of the sum of all earlier bytes; corrupt adds 1 to that sum.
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
            // Every AA, 55 or A5 in the body is preceded by A5, and the frame is wrapped as AA AA
            // … 55 55. The header word 0x0F550113 holds a 55, so the escaping is always exercised.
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
    public void inMotionIsPolledAndItsFramesUnescapedAndChecked() {
        connect("IM", service("0000ffe0", "0000ffe4:" + NOTIFY + ":cccd"), service("0000ffe5", "0000ffe9:" + WRITE));
        // The poll's 22-byte requests go out in 20-byte chunks, the last one the end mark.
        polled(bytes(0x55, 0x55));
        byte[] ex = new byte[60];
        // Pitch 5 × 65536 reads as 5. Both speed words hold 38120, which gives 36 km/h. 1234 / 100
        // = 12.34 A. Voltage 0x20AA = 8362, read as 83.62 V, holds an AA byte that must be
        // unescaped. Trip 2500 / 1000 = 2.5.
        put(ex, 0, 5 * 65536, 4, false);
        put(ex, 12, 38120, 4, false);
        put(ex, 16, 38120, 4, false);
        put(ex, 20, 1234, 4, false);
        put(ex, 24, 0x20AA, 4, false);
        ex[32] = 45;
        ex[34] = 50;
        put(ex, 48, 2500, 4, false);
        receive(inMotion(ex, true));
        assertEquals(0, hud.lastDataTime);

        receive(inMotion(ex, false));
        assertEquals(5f, hud.pitch, 0f);
        assertEquals(36f, hud.wheelSpeed, 0f);
        assertEquals(12.34f, hud.current, 1e-4f);
        assertEquals(83.62f, hud.voltage, 1e-4f);
        assertEquals(45, hud.mosTemp);
        assertEquals(50, hud.motorTemp);
        assertEquals(2.5f, hud.tripMeters, 0f);
    }

    private static byte[] inMotionV2(int command, byte[] data, boolean corrupt) {
        // The body is 14, the data length + 1, the command, the data, then an XOR of all earlier
        // bytes. Only AA and A5 are escaped, there is no end mark, and corrupt flips the
        // checksum's low bit.
        byte[] body = new byte[data.length + 4];
        body[0] = 0x14;
        body[1] = (byte) (data.length + 1);
        body[2] = (byte) command;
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
    public void inMotionV2ListensOnTheNordicTxAndIsPolledForItsInfoThenRealTimeData() {
        connect("V2", service(NORDIC, RX + ":" + WRITE + ":cccd", TX + ":" + NOTIFY + ":cccd"), service("0000ffe5"));
        BluetoothGattService uart = gatt.getService(uuid(NORDIC));
        // RX has a CCCD too, but notifications must be enabled on TX only.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                uart.getCharacteristic(uuid(TX)).getDescriptor(BleGattManager.CLIENT_CHARACTERISTIC_CONFIG).getValue());
        assertNull(uart.getCharacteristic(uuid(RX)).getDescriptor(BleGattManager.CLIENT_CHARACTERISTIC_CONFIG).getValue());
        // The model is asked for until the wheel has told its versions; then live data.
        polled(bytes(0xAA, 0xAA, 0x11, 0x02, 0x02, 0x01, 0x10));
        receive(inMotionV2(0x02, bytes(6, 0), false));
        // The real-time request's last byte is its XOR check: 0x14 ^ 0x01 ^ 0x04 = 0x11.
        polled(bytes(0xAA, 0xAA, 0x14, 0x01, 0x04, 0x11));

        byte[] data = new byte[20];
        put(data, 0, 0x20AA, 2, false);
        put(data, 2, -250, 2, false);
        put(data, 4, 2750, 2, false);
        put(data, 8, 1500, 2, false);
        put(data, 12, 1234, 2, false);
        // The top bit of the battery byte is set, and the 76 % shown proves the decoder masks it
        // off.
        data[16] = (byte) (0x80 | 76);
        receive(inMotionV2(0x04, data, true));
        assertEquals(0, hud.lastDataTime);
        receive(inMotionV2(0x04, data, false));
        // 0x20AA = 8362 → 83.62 V (an escaped byte), -250 → -2.5 A, 2750 → 27.5 km/h, 1500 W, 1234
        // → 12.34 trip.
        assertEquals(83.62f, hud.voltage, 1e-4f);
        assertEquals(-2.5f, hud.current, 0f);
        assertEquals(27.5f, hud.wheelSpeed, 0f);
        assertEquals(1500, hud.powerWatts);
        assertEquals(12.34f, hud.tripMeters, 1e-4f);
        assertEquals(76f, hud.battery, 0f);
    }

    @Test
    public void aSecondModelAfterAFirstShowsNoneOfTheFirstModelsValuesAndNoBeepFromThem() {
        ValueHolder alarm = activity.tonePlayerHolder;
        // A KingSong at PWM 95 % and motor 39 °C: past the 90 % setting the alarm beeps, at most
        // once in 120 ms.
        connect("RW", ffe0(NOTIFY | WRITE, ":cccd"));
        byte[] trip = kingSong(0xB9);
        put(trip, 14, 3900, 2, false);
        byte[] output = kingSong(0xF5);
        // PWM 95 is above the 90 % alarm setting, so this frame makes the alarm take audio focus
        // and play.
        output[15] = 95;
        receive(trip, output);
        assertEquals(95f, hud.pwm, 0f);
        assertEquals(39, hud.motorTemp);
        long beep = alarm.lastBeepTime;
        assertTrue(beep > 0);
        assertNotNull(shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, ((AudioTrack) ((AlarmTonePlayer) alarm.value).audioTrack).getPlayState());
        // At 119 ms the throttle holds back a beep; at exactly 120 ms the next frame beeps, so
        // lastBeepTime moves by 120.
        idle(119);
        receive(output);
        assertEquals(beep, alarm.lastBeepTime);
        idle(1);
        receive(output);
        assertEquals(beep + 120, alarm.lastBeepTime);

        // Its link drops; the user connects a Begode, whose live frames say 10 km/h.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        // Idling lets the app handle the disconnect before the next wheel connects.
        idle(750);
        beep = alarm.lastBeepTime;
        gatt = WheelScreenTest.connect(activity, "00:11:22:33:44:66", "GW-Master", ffe0(NOTIFY | WRITE, ":cccd"));
        // Speed 278 × 0.036 = 10.008 km/h, hence the tolerance of 0.05. PWM and pitch must read 0
        // and no beep may come, though the KingSong last showed 95 % PWM.
        byte[] live = begode(6000, 278, 0, 0);
        receive(live, live, live);
        assertEquals(10f, hud.wheelSpeed, 0.05f);
        assertEquals(0f, hud.pwm, 0f);
        assertEquals(36, hud.motorTemp); // the Begode's controller temperature
        assertEquals(0f, hud.pitch, 0f);
        assertEquals(beep, alarm.lastBeepTime);
    }
}
