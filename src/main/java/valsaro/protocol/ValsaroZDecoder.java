/*
 * Parses scrambled frames from the wheel and builds the requests its poll sends. parseBytes finds
 * the 5A A5 start, cuts the frame by its length byte and passes it through OutgoingFrame.scramble.
 * decode then checks the 16-bit sum and routes the frame: key replies store the static key and
 * start the poll cycle, battery replies go to OutgoingFrame's apply methods, the LED mode goes to
 * Mode.current and the controller's live data to AppConfig.instance. key, pollIndex and pollCount
 * are static and shared with poll, and reset puts them back for a new connection.
 */
package valsaro.protocol;

import app.base64url.FrameReceiver;
import app.config.AppConfig;
import app.config.Mode;
import app.licence.LicenceApi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Timer;

/**
 * Valsaro Z decoder. A frame is 5A A5, then length, source, target, command, parameter, payload
 * and a two-byte checksum, all but 5A A5 scrambled with key (see OutgoingFrame). The wheel hands
 * out the key first; PollTask then asks the controller and both batteries for their values.
 */
public final class ValsaroZDecoder extends FrameReceiver {
    /**
     * Scramble key the wheel's key generator sent; zero until then.
     */
    public static byte[] key = new byte[16];
    /**
     * Requests sent since the key arrived; 0 while the key is awaited.
     */
    public static int pollIndex;
    /**
     * Poll runs since the last request.
     */
    public static int pollCount;

    /**
     * getInstance and create set this, and reset clears it.
     */
    private static ValsaroZDecoder instance;

    public Timer timer;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    /**
     * Last byte seen while searching for 5A A5, kept across calls.
     */
    private int previous;

    public static synchronized ValsaroZDecoder getInstance() {
        // create also locks the class, so the nested call re-enters the lock already held.
        return instance != null ? instance : create();
    }

    /**
     * A fresh decoder, which becomes the one the poll uses.
     */
    public static synchronized ValsaroZDecoder create() {
        instance = new ValsaroZDecoder();
        return instance;
    }

    /**
     * Stops the poll and forgets the key and the decoder, so the next connection starts over.
     */
    public final void reset() {
        // Holds the lock that getInstance and create use, so clearing instance cannot interleave
        // with them.
        synchronized (ValsaroZDecoder.class) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // A new zero array replaces the key, so the next connection starts with a zero key;
            // anything holding the old array keeps its bytes.
            key = new byte[16];
            pollIndex = 0;
            pollCount = 0;
            // Only the current decoder is forgotten; resetting an older one leaves a newer
            // instance in place.
            if (instance == this) {
                instance = null;
            }
        }
    }

    @Override
    public final boolean parseBytes(byte[] data) {
        boolean reading = false;
        for (byte b : data) {
            int value = b & 0xFF;
            if (frame.size() == 0) {
                // Only the A5 is stored, so bytes[0] is A5 and the length byte is bytes[1].
                if (previous == 0x5A && value == 0xA5) {
                    frame.write(value);
                    value = 0;
                }
                previous = value;
                continue;
            }
            frame.write(value);
            byte[] bytes = frame.toByteArray();
            // bytes[0] is the A5 of the start mark; the scrambled body follows.
            if (bytes.length >= 2 && bytes.length == (bytes[1] & 0xFF) + 8) {
                // Cleared before decoding, so the next notification starts a new search.
                frame.reset();
                previous = 0;
                // The A5 is cut off before the rest goes through OutgoingFrame.scramble, so decode
                // sees everything from the length to the checksum.
                reading |= decode(OutgoingFrame.scramble(Arrays.copyOfRange(bytes, 1, bytes.length)));
            }
        }
        return reading;
    }

    private boolean decode(byte[] body) {
        int sum = 0;
        // The checksum is the low 16 bits of the inverted sum of all but the last two bytes,
        // stored little-endian: a sum of 0x0123 needs DC FE.
        for (int i = 0; i < body.length - 2; i++) {
            sum += body[i] & 0xFF;
        }
        if (((~sum) & 0xFFFF) != LicenceApi.readUint16LE(body.length - 2, body)) {
            return false;
        }
        OutgoingFrame frame = new OutgoingFrame(body);
        if (frame.command == CommandType.GetKey.getValue()) {
            // A key reply shorter than 16 bytes is ignored, and poll keeps repeating the key
            // request.
            if (frame.payload != null && frame.payload.length >= 16) {
                key = Arrays.copyOf(frame.payload, 16);
                // pollIndex 1 ends the key stage; pollCount 0 lets the next poll run send at once.
                pollIndex = 1;
                pollCount = 0;
            }
            return false;
        }
        // The reply's source picks the battery: BMS1 gives 1, BMS2 gives 2, and any other source
        // gives 0 and is taken as the controller.
        int battery = frame.source == DeviceId.BMS1.getValue() ? 1 : frame.source == DeviceId.BMS2.getValue() ? 2 : 0;
        if (battery != 0) {
            // Serial number, 0x30 and 0x40 are the parameters poll asks each battery for; any
            // other battery reply is dropped.
            if (frame.parameter == ParameterId.SerialNumber.getValue()) {
                frame.applyInfo(battery);
            } else if (frame.parameter == 0x30) {
                frame.applyStatus(battery);
            } else if (frame.parameter == 0x40) {
                frame.applyCellVoltages(battery);
            }
            return false;
        }
        if (frame.parameter == ParameterId.LedMode.getValue() && frame.payload != null && frame.payload.length > 0) {
            // The first payload byte is stored as signed decimal text, so 3 gives "3"; a zero byte
            // also turns enabled off.
            Mode.current.value = String.valueOf(frame.payload[0]);
            Mode.current.enabled = frame.payload[0] != 0;
            return false;
        }
        // Live data needs at least 28 payload bytes, up to the current at [26].
        if (frame.parameter != ParameterId.LiveData.getValue() || frame.payload == null || frame.payload.length < 28) {
            return false;
        }
        byte[] p = frame.payload;
        AppConfig cfg = AppConfig.instance;
        cfg.batteryPercent = LicenceApi.readUint16LE(8, p);
        cfg.wheelSpeedRaw = LicenceApi.readInt16LE(10, p);
        cfg.odometerRaw = LicenceApi.readInt32LE(14, p);
        cfg.tripRaw = LicenceApi.readUint16LE(18, p) * 10;
        cfg.mosTempRaw = LicenceApi.readInt16LE(22, p) * 10;
        cfg.voltageRaw = LicenceApi.readUint16LE(24, p);
        cfg.currentRaw = LicenceApi.readInt16LE(26, p);
        // The long multiplication keeps the product from overflowing an int before the division:
        // 8400 × 1500 / 100 = 126000.
        cfg.powerRaw = (int) ((long) cfg.voltageRaw * cfg.currentRaw / 100);
        return true;
    }

    private static byte[] request(DeviceId target, int parameter, int length) {
        OutgoingFrame frame = new OutgoingFrame();
        frame.source = DeviceId.App.getValue();
        frame.target = target.getValue();
        frame.command = CommandType.Read.getValue();
        frame.parameter = parameter;
        frame.payload = new byte[] {(byte) length};
        // length is the payload size only, which matches the length + 8 framing that parseBytes
        // expects.
        frame.length = frame.payload.length;
        return frame.encode();
    }

    /**
     * Runs every 25 ms and sends one request every 100 ms: the key until it arrives, then the
     * controller's live data every other time, between the LED mode and each battery's cells,
     * status and information.
     */
    public final void poll() {
        // Runs 0, 4, 8 … send, so one request goes out every 100 ms.
        if (pollCount++ % 4 != 0) {
            return;
        }
        byte[] request;
        // Key stage: the same request goes out every 100 ms until decode stores a key and sets
        // pollIndex to 1.
        if (pollIndex == 0) {
            OutgoingFrame frame = new OutgoingFrame();
            frame.source = DeviceId.App.getValue();
            frame.target = DeviceId.KeyGenerator.getValue();
            frame.command = CommandType.GetKey.getValue();
            frame.parameter = ParameterId.GetKey.getValue();
            frame.payload = new byte[0];
            request = frame.encode();
        } else {
            // Steps start at 1 after the key arrives. Odd steps ask for live data; even steps walk
            // seven requests by (step / 2) % 7: step 2 asks for BMS1's cells, step 4 for BMS1's
            // status and so on, and the LED query first comes at step 14. A full round is 14
            // steps, 1.4 s.
            int step = pollIndex++;
            if (step % 2 == 1) {
                request = request(DeviceId.Controller, ParameterId.LiveData.getValue(), 0x20);
            } else {
                switch ((step / 2) % 7) {
                    case 0: request = OutgoingFrame.ledModeQuery().encode(); break;
                    case 1: request = request(DeviceId.BMS1, 0x40, 0x20); break;
                    case 2: request = request(DeviceId.BMS1, 0x30, 0x18); break;
                    case 3: request = request(DeviceId.BMS1, ParameterId.SerialNumber.getValue(), 0x22); break;
                    case 4: request = request(DeviceId.BMS2, 0x40, 0x20); break;
                    case 5: request = request(DeviceId.BMS2, 0x30, 0x18); break;
                    default: request = request(DeviceId.BMS2, ParameterId.SerialNumber.getValue(), 0x22); break;
                }
            }
        }
        AppConfig.instance.sendCommand(request);
    }
}
