/*
 * Reads a second-generation wheel's frames and drives its start-up requests. parseBytes strips the
 * AA AA start and the A5 escapes and tells from the length byte that a frame is complete; decode
 * then checks the XOR byte. Information answers advance the static pollIndex, which poll reads to
 * pick the next request; real-time answers are written into AppConfig.instance. pollIndex,
 * pollCount and modelCode are static, so every instance and the poll share them. Outgoing frames
 * reuse InMotionDecoder.escape without an end mark.
 */
package valsaro.protocol;

import app.base64url.FrameReceiver;
import app.config.AppConfig;
import app.licence.LicenceApi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Timer;

/**
 * InMotion V2 decoder. A frame is AA AA, a flags byte, a length byte (command and data), the
 * command, the data (little-endian) and a check byte (XOR of flags to data); AA and A5 inside the
 * frame are preceded by A5. The wheel answers requests, which PollTask sends: first the model,
 * serial number and versions, then live data.
 */
public final class InMotionV2Decoder extends FrameReceiver {
    /**
     * Flags byte of a frame: FLAGS_INFO for the information requests, FLAGS_DEFAULT for live data
     * and control.
     */
    private static final int FLAGS_INFO = 0x11;
    private static final int FLAGS_DEFAULT = 0x14;
    /**
     * Command bytes; CONTROL carries a sub-command in its first data byte.
     */
    private static final int MAIN_INFO = 0x02;
    private static final int REAL_TIME = 0x04;
    private static final int CONTROL = 0x60;

    public static InMotionV2Decoder instance;
    public static WheelModelType model = WheelModelType.UNKNOWN;
    /**
     * Model code from the wheel's answer; 2 for the P6.
     */
    public static int modelCode;
    /**
     * Request stage: 0 model, 1 serial number, 2 versions, 3 live data.
     */
    public static int pollIndex;
    /**
     * Poll runs since the stage began.
     */
    public static int pollCount;

    public Timer timer;
    /**
     * While this is true, model answers no longer overwrite modelCode.
     */
    public boolean isP6;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    private boolean escaped;
    private int previous;

    public InMotionV2Decoder() {
    }

    public static synchronized InMotionV2Decoder getInstance() {
        if (instance == null) {
            instance = new InMotionV2Decoder();
        }
        return instance;
    }

    @Override
    public final boolean parseBytes(byte[] data) {
        boolean reading = false;
        for (byte b : data) {
            int value = b & 0xFF;
            if (!inFrame) {
                // Same start search as InMotionDecoder; previous carries the last byte across
                // calls.
                if (previous == 0xAA && value == 0xAA) {
                    inFrame = true;
                    escaped = false;
                    frame.reset();
                    value = 0;
                }
                previous = value;
                continue;
            }
            // The A5 is dropped and the next byte is stored as it is, even if it is AA or A5.
            if (!escaped && value == 0xA5) {
                escaped = true;
                continue;
            }
            escaped = false;
            frame.write(value);
            byte[] body = frame.toByteArray();
            // body[1] counts the command and the data, so the flags, length and check bytes add 3:
            // a request with no data has length 1 and is 4 bytes. The test runs after each stored
            // byte, so the frame closes as soon as it is complete.
            if (body.length >= 2 && body.length == (body[1] & 0xFF) + 3) {
                inFrame = false;
                previous = 0;
                reading |= decode(body);
            }
        }
        return reading;
    }

    private boolean decode(byte[] body) {
        int check = 0;
        for (int i = 0; i < body.length - 1; i++) {
            // XOR of every byte but the last; sign extension only sets bits above the low byte,
            // which the cast drops. Flags 14, length 01 and command 04 give 11.
            check ^= body[i];
        }
        if (body.length < 3 || (byte) check != body[body.length - 1]) {
            return false;
        }
        int command = body[2] & 0xFF;
        // The data lies between the command and the check byte.
        byte[] data = Arrays.copyOfRange(body, 3, body.length - 1);
        if (command == MAIN_INFO && data.length >= 2) {
            // 1 model, 2 serial number, 6 versions: each answer moves the requests on.
            int kind = data[0];
            if (kind == 1 && !isP6) {
                modelCode = data[1] & 0xFF;
            }
            // Kind 1 moves to stage 1, kind 2 to stage 2 and kind 6 to stage 3 (live data); any
            // other kind keeps the stage.
            int next = kind == 1 ? 1 : kind == 2 ? 2 : kind == 6 ? 3 : pollIndex;
            // Stages only move forward, so a repeated or late answer never sends the poll back;
            // resetting pollCount makes the next poll run send the new stage's request at once.
            if (next > pollIndex) {
                pollIndex = next;
                pollCount = 0;
            }
            return false;
        }
        // Real-time answers need at least 17 data bytes, up to the battery byte at [16].
        if (command != REAL_TIME || data.length < 17) {
            return false;
        }
        AppConfig cfg = AppConfig.instance;
        cfg.voltageRaw = LicenceApi.readUint16LE(0, data);
        cfg.currentRaw = LicenceApi.readInt16LE(2, data);
        cfg.wheelSpeedRaw = LicenceApi.readInt16LE(4, data);
        // Power is stored times 100 and trip times 10; voltage, current and speed are stored as
        // read.
        cfg.powerRaw = LicenceApi.readInt16LE(8, data) * 100;
        cfg.tripRaw = LicenceApi.readUint16LE(12, data) * 10;
        // Only the low seven bits are kept; the top bit of [16] is dropped.
        cfg.batteryPercent = data[16] & 0x7F;
        return true;
    }

    private static byte[] message(int flags, int command, byte... data) {
        // Layout: flags, length, command, data, check.
        byte[] body = new byte[data.length + 4];
        body[0] = (byte) flags;
        // The length counts the command plus the data.
        body[1] = (byte) (data.length + 1);
        body[2] = (byte) command;
        System.arraycopy(data, 0, body, 3, data.length);
        int check = 0;
        for (int i = 0; i < body.length - 1; i++) {
            check ^= body[i];
        }
        body[body.length - 1] = (byte) check;
        // No end mark: AA and A5 are escaped, 55 is not.
        return InMotionDecoder.escape(body, false);
    }

    /**
     * Runs every 25 ms. Until the wheel has answered each information request it is repeated
     * every 500 ms; then live data is asked for every 100 ms.
     */
    public final void poll() {
        // run starts at 0 after each stage change, so the new stage's first request goes out at
        // once.
        int run = pollCount++;
        if (pollIndex < 3) {
            // Every 20 runs, that is every 500 ms (runs 0, 20, 40 …), the request repeats until
            // the answer moves the stage.
            if (run % 20 == 0) {
                // Stage 0 asks for kind 1, stage 1 for kind 2 and stage 2 for kind 6, the kinds
                // decode expects back.
                byte kind = (byte) (pollIndex == 0 ? 1 : pollIndex == 1 ? 2 : 6);
                AppConfig.instance.sendCommand(message(FLAGS_INFO, MAIN_INFO, kind));
            }
        } else if (run % 4 == 0) {
            AppConfig.instance.sendCommand(message(FLAGS_DEFAULT, REAL_TIME));
        }
    }

    @Override
    public final void setLightFlag(boolean on) {
        // CONTROL sub-command 0x50 with 1 or 0.
        AppConfig.instance.sendCommand(message(FLAGS_DEFAULT, CONTROL, (byte) 0x50, (byte) (on ? 1 : 0)));
    }

    @Override
    public final void sendHorn() {
        // CONTROL sub-command 0x51 with 1.
        AppConfig.instance.sendCommand(message(FLAGS_DEFAULT, CONTROL, (byte) 0x51, (byte) 1));
    }
}
