/*
 * Turns a stream of BLE notification chunks into wheel telemetry. parseBytes collects bytes in
 * frame until a whole frame is held, and decode then copies the frame's fields into the shared
 * AppConfig.instance and calls refresh. frame and length keep their values between calls, so a
 * frame split over several notifications is joined. Light and horn commands go out as ASCII bytes
 * through AppConfig.instance.sendCommand.
 */
package valsaro.protocol;

import app.base64url.FrameReceiver;
import app.config.AppConfig;
import app.licence.LicenceApi;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

/**
 * Veteran decoder. A frame is DC 5A 5C, a length byte, then that many bytes of big-endian values;
 * distances are two big-endian words, the low word first. Newer firmware adds a CRC-32. Commands
 * are ASCII text.
 */
public final class VeteranWheelProtocol extends FrameReceiver {
    public static VeteranWheelProtocol instance;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int length;

    public VeteranWheelProtocol() {
    }

    @Override
    public final boolean parseBytes(byte[] data) {
        // True only if at least one complete frame in this chunk decoded; a chunk that only
        // continues a frame returns false.
        boolean reading = false;
        for (byte b : data) {
            int value = b & 0xFF;
            int size = frame.size();
            // The header must read DC 5A 5C; a wrong byte restarts the search.
            if ((size == 0 && value != 0xDC) || (size == 1 && value != 0x5A) || (size == 2 && value != 0x5C)) {
                frame.reset();
                // A stray DC is kept as the start of a new header, so DC DC 5A 5C still syncs on
                // the second DC.
                if (value == 0xDC) {
                    frame.write(value);
                }
                continue;
            }
            frame.write(value);
            if (size == 3) {
                length = value;
            } else if (size >= 3 && frame.size() == length + 4) {
                reading |= decode(frame.toByteArray());
                frame.reset();
            }
        }
        return reading;
    }

    private boolean decode(byte[] f) {
        // Decoding needs at least 36 bytes because the last field read is the 16-bit value at
        // offset 34.
        if (f.length < 36) {
            return false;
        }
        // Frames longer than 38 bytes of data end in a CRC-32 (big-endian) of the bytes before it.
        if (length > 38) {
            CRC32 crc = new CRC32();
            // With a length byte of 42 the frame is 46 bytes. The CRC covers bytes 0 to 41, header
            // and length byte included, and bytes 42 to 45 hold it as two 16-bit words, high word
            // first.
            crc.update(f, 0, f.length - 4);
            int sent = (LicenceApi.readUint16BE(f.length - 4, f) << 16) | LicenceApi.readUint16BE(f.length - 2, f);
            // getValue returns a long in 0 to 2^32-1. The int cast matches the sign of sent, whose
            // shift can set bit 31.
            if ((int) crc.getValue() != sent) {
                return false;
            }
        }
        AppConfig cfg = AppConfig.instance;
        cfg.voltageRaw = LicenceApi.readUint16BE(4, f);
        // Speed and phase current come in tenths.
        cfg.wheelSpeedRaw = LicenceApi.readInt16BE(6, f) * 10;
        cfg.tripRaw = LicenceApi.readInt32LowWordFirst(8, f);
        cfg.odometerRaw = LicenceApi.readInt32LowWordFirst(12, f);
        cfg.currentRaw = LicenceApi.readInt16BE(16, f) * 10;
        cfg.mosTempRaw = LicenceApi.readInt16BE(18, f);
        // Pitch arrives in hundredths: a raw 1234 becomes 12.34.
        cfg.pitchRaw = LicenceApi.readInt16BE(32, f) / 100.0;
        cfg.pwmAltRaw = LicenceApi.readInt16BE(34, f);
        cfg.refresh();
        return true;
    }

    @Override
    public final void setLightFlag(boolean on) {
        AppConfig.instance.sendCommand((on ? "SetLightON" : "SetLightOFF").getBytes());
    }

    @Override
    public final void sendHorn() {
        AppConfig.instance.sendCommand("b".getBytes());
    }
}
