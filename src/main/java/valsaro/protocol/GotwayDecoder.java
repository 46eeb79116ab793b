/*
 * Collects notification bytes into fixed-size frames and writes the values of live and
 * total-distance frames into the shared AppConfig.instance. parseBytes owns the framing and passes
 * each complete frame to decode. decode checks only the tail mark, picks the frame type and scales
 * the raw numbers; live frames end with cfg.refresh and make parseBytes report a reading.
 * getInstance and create keep one static decoder, and create replaces it with one that has no
 * partial frame. Light and horn requests go straight to AppConfig.instance.sendCommand.
 */
package valsaro.protocol;

import app.base64url.FrameReceiver;
import app.config.AppConfig;
import app.licence.LicenceApi;

import java.io.ByteArrayOutputStream;

/**
 * Begode (Gotway) decoder. Frames are 24 bytes: 55 AA, big-endian values, the frame type at [18],
 * then 5A 5A 5A 5A. They arrive split over 20-byte notifications, so bytes are collected until a
 * whole frame is there. Commands are single ASCII letters.
 */
public final class GotwayDecoder extends FrameReceiver {
    private static GotwayDecoder instance;

    /**
     * Pack size the frame voltage is scaled for: 0 for the 16-cell (67.2 V) scale the wheel
     * reports in, 1 to 5 for 20, 24, 30, 32 and 36 cells.
     */
    public int protocolMode;

    /**
     * Holds the frame being collected, starting with 55 AA; while it is empty the parser is
     * looking for a start.
     */
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    /**
     * Last byte seen while searching, unsigned; it persists across parseBytes calls, so a 55 at
     * the end of one notification pairs with an AA at the start of the next.
     */
    private int previous;

    /**
     * The decoder in use, created on first use.
     */
    public static synchronized GotwayDecoder getInstance() {
        // create also locks the class, so the nested call re-enters the lock already held.
        return instance != null ? instance : create();
    }

    /**
     * A fresh decoder, which becomes the one in use.
     */
    public static synchronized GotwayDecoder create() {
        // Any earlier decoder is dropped here, along with its partial frame and its protocolMode.
        instance = new GotwayDecoder();
        return instance;
    }

    @Override
    public final boolean parseBytes(byte[] data) {
        boolean reading = false;
        for (byte b : data) {
            int value = b & 0xFF;
            if (frame.size() == 0) {
                // Waiting for 55 AA; previous keeps the last byte across notifications.
                if (previous == 0x55 && value == 0xAA) {
                    // The 55 was not stored while searching, so both start bytes are written now
                    // to keep the offsets decode uses.
                    frame.write(0x55);
                    frame.write(0xAA);
                }
            } else {
                // Nothing is checked inside a frame; a lost byte shifts the frame, which then
                // fails the tail check in decode, and the search starts over.
                frame.write(value);
                if (frame.size() == 24) {
                    // reading turns true if any frame in this batch was a live frame.
                    reading |= decode(frame.toByteArray());
                    frame.reset();
                    // Clearing value keeps the frame's last byte from pairing with a following AA
                    // as a new start.
                    value = 0;
                }
            }
            previous = value;
        }
        return reading;
    }

    private boolean decode(byte[] f) {
        // The four 5A bytes are the only integrity check; there is no checksum.
        if (f[20] != 0x5A || f[21] != 0x5A || f[22] != 0x5A || f[23] != 0x5A) {
            return false;
        }
        AppConfig cfg = AppConfig.instance;
        switch (f[18]) {
            // Speed is scaled by 3.6 below, from hundredths of a metre a second to hundredths of a
            // kilometre an hour, so 1000 becomes 3600.
            case 0x00: { // live data
                int[] cells = {16, 20, 24, 30, 32, 36};
                // protocolMode is clamped to the table, so a negative mode acts as 16 cells and
                // one above 5 acts as 36.
                int scale = cells[Math.max(0, Math.min(cells.length - 1, protocolMode))];
                // Integer arithmetic, multiplying before dividing: raw 6720 at mode 1 gives 6720 *
                // 20 / 16 = 8400.
                cfg.voltageRaw = LicenceApi.readUint16BE(2, f) * scale / 16;
                // Speed comes in hundredths of a metre a second.
                cfg.wheelSpeedRaw = (int) Math.round(LicenceApi.readInt16BE(4, f) * 3.6);
                // Two 16-bit words, high word first: 00 01 00 02 gives 65538.
                cfg.tripRaw = (LicenceApi.readUint16BE(6, f) << 16) | LicenceApi.readUint16BE(8, f);
                cfg.currentRaw = LicenceApi.readInt16BE(10, f);
                // MPU6050 temperature register: raw / 340 + 36.53 degrees.
                cfg.mosTempRaw = (int) Math.round((LicenceApi.readInt16BE(12, f) / 340.0 + 36.53) * 100);
                // refresh runs once, after every live field is stored.
                cfg.refresh();
                return true;
            }
            case 0x04: // total distance
                cfg.odometerRaw = (LicenceApi.readUint16BE(2, f) << 16) | LicenceApi.readUint16BE(4, f);
                // Stored without refresh and not counted as a reading; it shows with the next live
                // frame.
                return false;
            default:
                return false;
        }
    }

    /**
     * "Q" turns the light on, "E" off.
     */
    @Override
    public final void setLightMode(int mode) {
        // Any mode above zero means on; zero or a negative mode sends the off letter.
        AppConfig.instance.sendCommand((mode > 0 ? "Q" : "E").getBytes());
    }

    @Override
    public final void sendHorn() {
        AppConfig.instance.sendCommand("b".getBytes());
    }
}
