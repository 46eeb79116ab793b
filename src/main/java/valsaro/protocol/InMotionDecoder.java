/*
 * Turns the byte stream of a first-generation wheel into live values and builds the requests that
 * wheel needs. parseBytes runs a small state machine over every notification, removing A5 escapes
 * and cutting frames at the end mark. It hands each frame to decode, which checks the sum and the
 * message id, writes the fast-info fields into AppConfig.instance and calls refresh. message and
 * escape build the outgoing frames for poll and for the light and horn commands; InMotionV2Decoder
 * also uses escape, without the end mark. Parser state carries across calls, so one decoder must
 * get one connection's bytes in order.
 */
package valsaro.protocol;

import app.base64url.FrameReceiver;
import app.config.AppConfig;
import app.licence.LicenceApi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Timer;

/**
 * InMotion (first generation) decoder. A frame is AA AA, a 16-byte CAN message (id, 8 data bytes,
 * length, channel, format, type; all little-endian) with extra data when the length byte is FE,
 * a checksum byte (the low byte of the sum), then 55 55. AA, 55 and A5 inside the frame are
 * preceded by A5. The wheel only talks when asked, so PollTask asks for live data.
 */
public final class InMotionDecoder extends FrameReceiver {
    /**
     * CAN ids; message writes them little-endian into the first four body bytes, and decode reads
     * them back the same way.
     */
    private static final int FAST_INFO = 0x0F550113;
    private static final int SLOW_INFO = 0x0F550114;
    private static final int LIGHT = 0x0F55010D;
    private static final int PLAY_SOUND = 0x0F550609;
    /**
     * Wheel-speed counts for one metre a second.
     */
    private static final double SPEED_FACTOR = 3812.0;

    public static InMotionDecoder instance;

    public Timer timer;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    /**
     * True between AA AA and the closing 55 55; bytes outside a frame are only used to find the
     * start.
     */
    private boolean inFrame;
    private boolean escaped;
    /**
     * Set by the first unescaped 55 in a frame.
     */
    private boolean ending;
    private int previous;
    /**
     * Counts poll runs and decides which request each run sends.
     */
    private int ticks;

    public static synchronized InMotionDecoder getInstance() {
        if (instance == null) {
            instance = new InMotionDecoder();
        }
        return instance;
    }

    @Override
    public final boolean parseBytes(byte[] data) {
        boolean reading = false;
        for (byte b : data) {
            int value = b & 0xFF;
            if (!inFrame) {
                // Waiting for AA AA; previous keeps the last byte across notifications.
                if (previous == 0xAA && value == 0xAA) {
                    inFrame = true;
                    escaped = false;
                    ending = false;
                    frame.reset();
                    value = 0;
                }
                previous = value;
            } else if (escaped) {
                frame.write(value);
                escaped = false;
            } else if (value == 0xA5) {
                escaped = true;
            } else if (value == 0x55) {
                // An unescaped 55 only appears in the end mark 55 55.
                if (ending) {
                    inFrame = false;
                    // The next frame needs a whole new AA AA.
                    previous = 0;
                    reading |= decode(frame.toByteArray());
                }
                ending = true;
            } else {
                frame.write(value);
            }
        }
        return reading;
    }

    private boolean decode(byte[] body) {
        // Shorter than the 16-byte message plus its checksum.
        if (body.length < 17) {
            return false;
        }
        int sum = 0;
        // The last byte must equal the low byte of the sum of all the bytes before it: bytes
        // summing to 0x1F3 need F3.
        for (int i = 0; i < body.length - 1; i++) {
            sum += body[i] & 0xFF;
        }
        if ((sum & 0xFF) != (body[body.length - 1] & 0xFF)) {
            return false;
        }
        int id = LicenceApi.readInt32LE(0, body);
        // Only a fast-info reply with extended data (length byte FE) and at least 52 extra bytes
        // is decoded; 16 + 52 + 1 counts the message, the extra data and the checksum. Slow-info
        // replies stop here.
        if (id != FAST_INFO || (body[12] & 0xFF) != 0xFE || body.length < 16 + 52 + 1) {
            return false;
        }
        // Extra data without the checksum; the offsets below count from its start.
        byte[] ex = Arrays.copyOfRange(body, 16, body.length - 1);
        AppConfig cfg = AppConfig.instance;
        // 16.16 fixed point: 65536 is 1.0.
        cfg.pitchRaw = LicenceApi.readInt32LE(0, ex) / 65536.0;
        // The two counts are averaged and turned into metres a second: 3812 and 3812 give 1.0, and
        // times 360 that is 360 hundredths of a kilometre an hour; abs drops the direction.
        double metresPerSecond = (LicenceApi.readInt32LE(12, ex) + (double) LicenceApi.readInt32LE(16, ex)) / (SPEED_FACTOR * 2);
        cfg.wheelSpeedRaw = (int) Math.round(Math.abs(metresPerSecond) * 360);
        cfg.currentRaw = LicenceApi.readInt32LE(20, ex);
        cfg.voltageRaw = LicenceApi.readInt32LE(24, ex);
        // Times 100 puts it in hundredths, the scale GotwayDecoder also writes.
        cfg.mosTempRaw = (ex[32] & 0xFF) * 100;
        cfg.motorTempRaw = ex[34] & 0xFF;
        cfg.odometerRaw = LicenceApi.readInt32LE(44, ex);
        cfg.tripRaw = LicenceApi.readInt32LE(48, ex);
        cfg.refresh();
        return true;
    }

    /**
     * Builds a frame for a CAN message with 8 data bytes: type 1 asks for a value, type 0 sets it.
     */
    private static byte[] message(int id, byte[] data, int type) {
        // Byte 14, the format, stays 0.
        byte[] body = new byte[17];
        for (int i = 0; i < 4; i++) {
            // Little-endian: for FAST_INFO the id bytes are 13 01 55 0F.
            body[i] = (byte) (id >> (8 * i));
        }
        // data must hold at least 8 bytes or arraycopy throws; only the first 8 are used.
        System.arraycopy(data, 0, body, 4, 8);
        body[12] = 8;
        body[13] = 5;
        body[15] = (byte) type;
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += body[i] & 0xFF;
        }
        // The low byte of the sum of the 16 message bytes is the value decode checks: the
        // FAST_INFO request sums 0x78 + 8 * 0xFF + 8 + 5 + 1 = 0x87E, so the checksum is 7E.
        body[16] = (byte) sum;
        // The checksum is escaped too if it is AA, A5 or 55.
        return escape(body, true);
    }

    /**
     * AA AA, then the body with A5 before each AA and A5 in it. With the end mark (first
     * generation) 55 is escaped too and 55 55 closes the frame; InMotion V2 frames have none.
     */
    static byte[] escape(byte[] body, boolean endMark) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0xAA);
        for (byte b : body) {
            int value = b & 0xFF;
            // With the end mark, a body byte 55 goes out as A5 55; without it, the 55 goes out
            // alone.
            if (value == 0xAA || value == 0xA5 || (endMark && value == 0x55)) {
                out.write(0xA5);
            }
            out.write(value);
        }
        if (endMark) {
            out.write(0x55);
            out.write(0x55);
        }
        return out.toByteArray();
    }

    /**
     * Runs every 25 ms: live data every fourth run (100 ms), the slow info every fortieth.
     */
    public final void poll() {
        // Requests carry eight FF data bytes.
        byte[] any = {-1, -1, -1, -1, -1, -1, -1, -1};
        // Run 0 sends slow info, runs 4, 8 … 36 send fast info and run 40 sends slow info again,
        // so nine in ten of the 100 ms slots ask for fast info.
        if (ticks % 40 == 0) {
            AppConfig.instance.sendCommand(message(SLOW_INFO, any, 1));
        } else if (ticks % 4 == 0) {
            AppConfig.instance.sendCommand(message(FAST_INFO, any, 1));
        }
        ticks++;
    }

    @Override
    public final void setLightFlag(boolean on) {
        // The first data byte is 1 or 0, with type 0 to set the value.
        AppConfig.instance.sendCommand(message(LIGHT, new byte[] {(byte) (on ? 1 : 0), 0, 0, 0, 0, 0, 0, 0}, 0));
    }

    @Override
    public final void sendHorn() {
        // A set message with 0x18 as its first data byte.
        AppConfig.instance.sendCommand(message(PLAY_SOUND, new byte[] {0x18, 0, 0, 0, 0, 0, 0, 0}, 0));
    }
}
