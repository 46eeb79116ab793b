/*
 * Decodes one notification at a time, because each notification holds a whole frame, and writes
 * the values into AppConfig.instance by frame type. Only live frames trigger cfg.refresh; the
 * trip, PWM and name frames just store their values. Outgoing commands all start from
 * buildInitPacket, which fills the fixed header and tail; the command and its bytes are then set
 * before sendCommand.
 */
package valsaro.protocol;

import app.base64url.FrameReceiver;
import app.config.AppConfig;
import app.licence.LicenceApi;

/**
 * KingSong decoder. Every frame is 20 bytes, one notification: AA 55, 14 data bytes
 * (little-endian), the frame type at [16], then 14 5A 5A; the protocol has no checksum. Requests
 * use the same layout with the command at [16].
 */
public final class KingSongProtocol extends FrameReceiver {
    public static KingSongProtocol instance;

    public KingSongProtocol() {
    }

    /**
     * An empty request; the caller puts the command at [16] (0x9B asks for the name, 0x63 for the
     * serial number).
     */
    public static byte[] buildInitPacket() {
        // A new array is all zeros, so payload bytes 2 to 15 start empty.
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        // Fixed tail 14 5A 5A; [16] stays 0 until the caller sets a command.
        frame[17] = 0x14;
        frame[18] = 0x5A;
        frame[19] = 0x5A;
        return frame;
    }

    /**
     * Distances are two little-endian words, the high word first.
     */
    private static int readDistance(byte[] data, int offset) {
        // Example: 01 00 02 00 at the offset gives high word 1 and low word 2, so 65538.
        return (LicenceApi.readUint16LE(offset, data) << 16) | LicenceApi.readUint16LE(offset + 2, data);
    }

    @Override
    public final boolean parseBytes(byte[] data) {
        // Only these fixed bytes are checked; [17] is not, and bytes past 20 are ignored.
        if (data.length < 20 || data[0] != (byte) 0xAA || data[1] != 0x55 || data[18] != 0x5A || data[19] != 0x5A) {
            return false;
        }
        AppConfig cfg = AppConfig.instance;
        switch (data[16] & 0xFF) {
            case 0xA9: // live data
                cfg.voltageRaw = LicenceApi.readUint16LE(2, data);
                cfg.wheelSpeedRaw = LicenceApi.readUint16LE(4, data);
                cfg.odometerRaw = readDistance(data, 6);
                cfg.currentRaw = LicenceApi.readInt16LE(10, data);
                cfg.mosTempRaw = LicenceApi.readInt16LE(12, data);
                cfg.refresh();
                return true;
            case 0xB9: // trip distance and motor temperature
                cfg.tripRaw = readDistance(data, 2);
                cfg.motorTempAltRaw = LicenceApi.readInt16LE(14, data);
                // This counts as a reading, but refresh is only called for live frames, so it
                // waits for the next live frame.
                return true;
            case 0xF5: // CPU load at [14], PWM output in percent at [15]
                // Stored in hundredths, so 45 percent becomes 4500; the load byte at [14] is not
                // read.
                cfg.pwmAltRaw = (data[15] & 0xFF) * 100;
                return true;
            case 0xBB: { // model name, zero-terminated
                int end = 2;
                // Stops at the first zero or at [16], the type byte, so a name fills at most 14
                // bytes.
                while (end < 16 && data[end] != 0) {
                    end++;
                }
                // The bytes are decoded with the platform's default charset, and surrounding
                // spaces are trimmed.
                cfg.modelName = new String(data, 2, end - 2).trim();
                // A name frame is not counted as a reading.
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Mode 1 turns the light on, 0 off (KingSong light modes 0x12 and 0x13).
     */
    @Override
    public final void setLightMode(int mode) {
        byte[] frame = buildInitPacket();
        // 0x12 for on or 0x13 for off at [2], with 0x01 at [3], under command 0x73.
        frame[2] = (byte) (mode > 0 ? 0x12 : 0x13);
        frame[3] = 0x01;
        frame[16] = 0x73;
        AppConfig.instance.sendCommand(frame);
    }

    @Override
    public final void sendHorn() {
        byte[] frame = buildInitPacket();
        // The horn is command 0x88 with no payload.
        frame[16] = (byte) 0x88;
        AppConfig.instance.sendCommand(frame);
    }
}
