package valsaro.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import app.font.ClockGuard;

/**
 * One incoming frame of the scooter protocol. The static fields cache live-data values across
 * frames and are shared by every instance.
 */
public final class Frame {
    // Values collected from the split live data frames
    public static int remainingCapacity;
    public static int batteryVoltage;
    public static int tripTime;
    public static int totalMileage;
    public static int currentSpeed;
    // Serial number text accumulated over several frames
    public static String serialText = "";
    public byte[] payload;
    public int length;
    public int source;
    public int target;
    public int command;
    public int checksum;

    public Frame() {
        this.length = 0;
        this.source = 0;
        this.target = 0;
        this.command = 0;

        this.checksum = 0;
    }

    // Leaves all fields at their defaults
    public Frame(int ignored) {
    }

    /**
     * Each call appends this payload to the shared text. A SerialNumber frame in the decoder
     * replaces the text, and later parts extend it.
     */
    public final SerialNumberInfo toSerialInfo() {
        // Соберем серийный номер по частям
        String text = serialText = serialText + new String(payload);

        return new SerialNumberInfo(text);
    }

    public final byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // Соберем все байты фрейма, кроме контрольных
        bytes.write(length);
        bytes.write(source);
        bytes.write(target);
        bytes.write(command);
        try {
            bytes.write(payload);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        byte[] rawFrame = bytes.toByteArray();

        // Определим контрольную сумму простым суммированием (младший байт)
        short check = 0;
        // Example: bytes 02 3E 14 01 sum to 0x55, inverted to 0xFFAA, and written low byte first
        // as AA FF.
        for (byte b : rawFrame) {
            check += b & 0xff;
        }
        check ^= 0xffff;

        checksum = check & 0xffff;
        bytes.write(check & 0xff);
        bytes.write((check >> 8) & 0xff);

        // Добавим контрольную сумму к байтам фрейма и обфусцируем его
        rawFrame = bytes.toByteArray();
        // The checksum is scrambled too, so the start bytes must be added after this and stay
        // plain.
        rawFrame = scramble(rawFrame);

        // Теперь добавим стартовые байты
        bytes = new ByteArrayOutputStream ();
        bytes.write(0x55);
        bytes.write(0xAA);
        try {
            bytes.write(rawFrame);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return bytes.toByteArray();
    }

    /**
     * Works on a copy, so the caller's array is unchanged. The XOR starts at index 1 and reuses
     * the 16-byte key, so index 17 uses key[0] again. The decoder applies this same function to
     * incoming frames.
     */
    public static byte[] scramble(byte[] source) {
        byte[] result = Arrays.copyOfRange(source, 0, source.length);

        ClockGuard.permute(result);

        for (int n = 1; n < result.length; n++) {
            int m = (n - 1) % 16;
            result[n] ^= ValsaroDecoder.scrambleKey[m];
        }

        ClockGuard.permute(result);

        return result;
    }
}
