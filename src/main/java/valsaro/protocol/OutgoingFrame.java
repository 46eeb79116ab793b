/*
 * Builds, serialises and parses request frames, and writes decoded battery payloads into the
 * shared AppConfig battery records. encode lays out length, source, target, command, parameter and
 * payload, appends a 16-bit checksum low byte first, scrambles all of that and puts the start
 * bytes in front. The byte[] constructor reads the same layout, without start bytes. The apply
 * methods read only from payload, each returning silently when the payload is shorter than it
 * needs.
 */
package valsaro.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import app.font.ClockGuard;
import app.licence.LicenceApi;
import app.config.AppConfig;
import app.config.Mode;

/**
 * Like Frame, but with a parameter byte after the command. It is sent behind 5A A5 and scrambled
 * with ValsaroZDecoder.key.
 */
public final class OutgoingFrame {
    public final Mode mode = Mode.DEFAULT;
    public int length = 0;
    public int source = 0;
    public int target = 0;
    public int command = 0;
    public int parameter = 0;
    public int checksum = 0;
    /**
     * Must be set before encode, which writes the whole array.
     */
    public byte[] payload;

    public OutgoingFrame() {
    }

    public OutgoingFrame(byte[] bytes) {
        // Inputs shorter than 7 bytes (five header bytes plus two checksum bytes) leave every
        // field at its default and payload null.
        if (bytes.length < 7)
            return;

        length = bytes[0] & 0xff;
        source = bytes[1] & 0xff;
        target = bytes[2] & 0xff;
        command = bytes[3] & 0xff;
        parameter = bytes[4] & 0xff;

        // Payload is everything between the parameter byte and the last two bytes, so a 7-byte
        // input gives an empty payload.
        payload = Arrays.copyOfRange(bytes, 5, bytes.length - 2);

        // Little-endian: trailing bytes 34 12 give 0x1234, the same order that encode writes.
        checksum = ((bytes[bytes.length - 1] & 0xff) << 8) | (bytes[bytes.length - 2] & 0xff);
    }

    // Builds a read request for the controller's LED mode
    public static OutgoingFrame ledModeQuery() {
        OutgoingFrame frame = new OutgoingFrame();
        frame.source = DeviceId.App.getValue();
        frame.target = DeviceId.Controller.getValue();
        frame.command = CommandType.Read.getValue();
        frame.parameter = ParameterId.LedMode.getValue();
        // length counts only the payload, so this one-byte payload gives length 1; header and
        // checksum bytes are not counted.
        frame.length = (frame.payload = new byte[]{28}).length;
        // encode overwrites checksum with the computed value.
        frame.checksum = 0;
        return frame;
    }

    public final byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // Соберем все байты фрейма, кроме контрольных
        bytes.write(length);
        bytes.write(source);
        bytes.write(target);
        bytes.write(command);
        bytes.write(parameter);
        try {
            bytes.write(payload);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        byte[] rawFrame = bytes.toByteArray();

        // Определим контрольную сумму простым суммированием (младший байт)
        short check = 0;
        for (byte b : rawFrame) {
            // The sum wraps at 16 bits because check is a short.
            check += b & 0xff;
        }
        // One's complement of the sum. For ledModeQuery the bytes 01 3E 14 01 C6 1C sum to 0x136,
        // which gives checksum 0xFEC9.
        check ^= 0xffff;

        checksum = check & 0xffff;
        // Written low byte first, C9 then FE in the example above; the sign-extended shift is
        // masked back to one byte.
        bytes.write(check & 0xff);
        bytes.write((check >> 8) & 0xff);

        // Добавим контрольную сумму к байтам фрейма и обфусцируем его
        rawFrame = bytes.toByteArray();
        // Scrambling covers the header, payload and checksum but not the start bytes added next.
        rawFrame = scramble(rawFrame);

        // Теперь добавим стартовые байты
        bytes = new ByteArrayOutputStream ();
        // Start bytes 5A A5, unlike 55 AA in Frame.encode, and they are never scrambled.
        bytes.write(0x5A);
        bytes.write(0xA5);

        try {
            bytes.write(rawFrame);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return bytes.toByteArray();
    }

    public static byte[] scramble(byte[] source) {
        // Works on a copy, so the caller's array is left unchanged.
        byte[] result = Arrays.copyOfRange(source, 0, source.length);

        ClockGuard.permute(result);

        // Same scheme as Frame.scramble, but the key comes from ValsaroZDecoder.
        for (int n = 1; n < result.length; n++) {
            // Byte 0 is never XORed; byte n uses key entry (n - 1) % 16, so bytes 1 and 17 both
            // use key[0].
            int m = (n - 1) % 16;
            result[n] ^= ValsaroZDecoder.key[m];
        }

        ClockGuard.permute(result);

        return result;
    }

    /**
     * False for a null payload, so every apply method returns before reading.
     */
    private boolean hasPayload(int size) {
        return payload != null && payload.length >= size;
    }

    /**
     * Needs 32 bytes, read as 16 little-endian cell values divided by 1000. Example: 3702 becomes
     * 3.702. battery 1 selects the first battery and any other value the second.
     */
    public final void applyCellVoltages(int battery) {
        if (!hasPayload(32))
            return;
        AppConfig cfg = AppConfig.instance;
        BatteryData pack = (battery == 1) ? cfg.firstBattery : cfg.secondBattery;
        int raw1 = LicenceApi.readUint16LE(0, payload);
        int raw2 = LicenceApi.readUint16LE(2, payload);
        int raw3 = LicenceApi.readUint16LE(4, payload);
        int raw4 = LicenceApi.readUint16LE(6, payload);
        int raw5 = LicenceApi.readUint16LE(8, payload);
        int raw6 = LicenceApi.readUint16LE(10, payload);
        int raw7 = LicenceApi.readUint16LE(12, payload);
        int raw8 = LicenceApi.readUint16LE(14, payload);
        int raw9 = LicenceApi.readUint16LE(16, payload);
        int raw10 = LicenceApi.readUint16LE(18, payload);
        int raw11 = LicenceApi.readUint16LE(20, payload);
        int raw12 = LicenceApi.readUint16LE(22, payload);
        int raw13 = LicenceApi.readUint16LE(24, payload);
        int raw14 = LicenceApi.readUint16LE(26, payload);
        int raw15 = LicenceApi.readUint16LE(28, payload);
        int raw16 = LicenceApi.readUint16LE(30, payload);

        pack.cellVoltages[0] = raw1 / 1000.0;
        pack.cellVoltages[1] = raw2 / 1000.0;
        pack.cellVoltages[2] = raw3 / 1000.0;
        pack.cellVoltages[3] = raw4 / 1000.0;
        pack.cellVoltages[4] = raw5 / 1000.0;
        pack.cellVoltages[5] = raw6 / 1000.0;
        pack.cellVoltages[6] = raw7 / 1000.0;
        pack.cellVoltages[7] = raw8 / 1000.0;
        pack.cellVoltages[8] = raw9 / 1000.0;
        pack.cellVoltages[9] = raw10 / 1000.0;
        pack.cellVoltages[10] = raw11 / 1000.0;
        pack.cellVoltages[11] = raw12 / 1000.0;
        pack.cellVoltages[12] = raw13 / 1000.0;
        pack.cellVoltages[13] = raw14 / 1000.0;
        pack.cellVoltages[14] = raw15 / 1000.0;
        pack.cellVoltages[15] = raw16 / 1000.0;

        // Cell count comes from the last two slots only: 16 when slot 16 is non-zero, otherwise 15
        // when slot 15 is non-zero, otherwise 14. Zero values in earlier slots do not lower it.
        int nCells = (raw15 > 0) ? 15 : 14;
        if (raw16 > 0)
            nCells = 16;

        if (pack.cellCount != nCells) {
            pack.cellCount = nCells;
        }

        // Both start from cell 1's value, and the loop skips zero cells, so a zero in cell 1
        // remains the minimum.
        pack.minCellVoltage = pack.cellVoltages[0];
        pack.maxCellVoltage = pack.cellVoltages[0];

        // Only the first cellCount slots are scanned, so a zero slot 15 or 16 is left out.
        for (int k = 0; k < pack.cellCount; k++) {
            if (pack.cellVoltages[k] > 0.0) {
                if (pack.maxCellVoltage < pack.cellVoltages[k]) pack.maxCellVoltage = pack.cellVoltages[k];
                if (pack.minCellVoltage > pack.cellVoltages[k]) pack.minCellVoltage = pack.cellVoltages[k];
            }
        }
    }

    /**
     * Needs 24 bytes; stores cycles from bytes 2-3 and current from bytes 4-5, both little-endian,
     * into the record selected by battery, where 1 means the first battery.
     */
    public final void applyStatus(int battery) {
        if (!hasPayload(24))
            return;
        AppConfig cfg = AppConfig.instance;
        BatteryData pack = (battery == 1) ? cfg.firstBattery : cfg.secondBattery;
        int serie = LicenceApi.readUint16LE(0, payload);
        int cycles = LicenceApi.readUint16LE(2, payload);
        int rawCurrent = LicenceApi.readUint16LE(4, payload);
        int rawVoltage = LicenceApi.readInt16LE(6, payload);
        int rawRate = LicenceApi.readUint16LE(8, payload);
        byte flags1 = payload[10];
        byte flags2 = payload[11];
        int heat = LicenceApi.readUint16LE(12, payload);
        int autonomyKm = LicenceApi.readUint16LE(22, payload);

        // Fill fields
        pack.cycles = cycles;
        // Stored as the raw reading, with no scaling, unlike the cell voltages.
        pack.current = rawCurrent;
    }

    /**
     * Needs 34 bytes: serial number in bytes 0-13, version in bytes 14-15 and capacity in bytes
     * 16-17; battery 1 selects the first record.
     */
    public final void applyInfo(int battery) {
        if (!hasPayload(34))
            return;
        AppConfig cfg = AppConfig.instance; // публичный синглтон
        BatteryData pack = (battery == 1) ? cfg.firstBattery : cfg.secondBattery;

        // Decoded with the platform default charset; all 14 bytes are kept, including any padding.
        String serial = new String(payload, 0, 14); // 14 байт
        byte v1 = payload[15];
        byte v2 = payload[14];
        // Byte 15 gives the first part and byte 14 is split into two nibbles: bytes 14=0x23 and
        // 15=0x01 give "1.2.3".
        String version = String.format("%X.", v1);
        version += String.format("%1X.", (v2 >> 4) & 0xF);
        version += String.format("%1X", v2 & 0xF);

        int capacityReference = LicenceApi.readUint16LE(16, payload);
        int odometer = LicenceApi.readUint16LE(18, payload);
        int frameVoltage = LicenceApi.readUint16LE(22, payload);
        int temperature = LicenceApi.readUint16LE(24, payload);

        int date = LicenceApi.readUint16LE(32, payload);
        int day = date & 0x1F;
        int month = (date >> 5) & 0xF;
        int year = date >> 9;
        String manufacturingDate = String.format("%02d.%02d.20%02d", day, month, year);

        pack.serialNumber = serial;
        pack.firmwareVersion = version != null ? version : "";
        // Capacity is stored as the raw little-endian value.
        pack.capacity = capacityReference;
    }
}
