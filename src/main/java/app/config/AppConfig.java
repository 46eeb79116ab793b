/*
 * Keeps one mutable, process-wide set of readings that decoders write and the connector reads.
 * refresh fills in the derived values and clearReadings resets them. The fields are plain, and
 * nothing here synchronizes them. Commands leave through whichever DeviceHolder was registered,
 * the primary one first.
 */
package app.config;

import app.ble.DeviceHolder;

import valsaro.protocol.BatteryData;
import valsaro.protocol.ProtocolId;

/**
 * The connected wheel's data, shared by the decoders and the connector. Decoders write the raw
 * values; DeviceConnector.updateTelemetry scales them into TelemetryState. Commands go out through
 * the connector that registered its holders here.
 */
public final class AppConfig {
    public static final AppConfig instance = new AppConfig();

    public DeviceHolder primaryHolder;
    public DeviceHolder secondaryHolder;

    public ProtocolId protocolType = ProtocolId.Unknown;
    public String deviceName = "";
    public String modelName = "";
    /**
     * "Valsaro " and the serial number the wheel reports.
     */
    public String scooterName = "";
    /**
     * Firmware version the wheel reports (Valsaro), such as "1.4.6".
     */
    public String firmwareVersion = "";

    /**
     * The light state set by setLight; once set it wins over the wheel's reported mode.
     */
    public boolean lightOverride;
    /**
     * lightOverride counts only while this flag is true. clearReadings touches neither flag, so an
     * override survives it.
     */
    public boolean hasLightOverride;

    /** Speed in hundredths of km/h. */
    public int wheelSpeedRaw;
    /** Voltage in hundredths of a volt. */
    public int voltageRaw;
    /** Current in hundredths of an ampere. */
    public int currentRaw;
    /**
     * Written by refresh from voltageRaw, and always 0 to 100 there.
     */
    public int batteryPercent;
    /** PWM as a fraction of 1; 0 when the wheel reports it as pwmAltRaw. */
    public double pwmRaw;
    /** PWM in hundredths of a percent. */
    public int pwmAltRaw;
    /** Power in hundredths of a watt. */
    public int powerRaw;
    /** Controller temperature in hundredths of a degree. */
    public int mosTempRaw;
    /** Motor temperature in degrees. */
    public int motorTempRaw;
    /** Motor temperature in hundredths of a degree. */
    public int motorTempAltRaw;
    /** Pitch and roll in degrees. */
    public double pitchRaw;
    public double rollRaw;
    /** Trip distance in metres. */
    public int tripRaw;
    /** Total distance in metres. */
    public int odometerRaw;
    public int tripSeconds;
    /** Battery current (Valsaro) in hundredths of an ampere. */
    public int amperageRaw;

    /**
     * Both objects are final and not touched by clearReadings, so battery data from a previous
     * wheel stays until it is written again.
     */
    public final BatteryData firstBattery = new BatteryData();
    public final BatteryData secondBattery = new BatteryData();

    /**
     * Queues a command for the wheel on the registered connector. False when no connector is
     * registered or the data is empty.
     */
    public final boolean sendCommand(byte[] data) {
        // When both holders are set, the primary one takes the command.
        DeviceHolder holder = primaryHolder != null ? primaryHolder : secondaryHolder;
        return holder != null && holder.connection.sessionState.enqueueWrite(data);
    }

    /**
     * Voltage in tenths of a volt.
     */
    public final void setVoltage(int voltage) {
        // Converts tenths to hundredths: 840 (84.0 V) is stored as 8400.
        voltageRaw = voltage * 10;
    }

    /**
     * Current in hundredths of an ampere.
     */
    public final void setCurrent(int current) {
        currentRaw = current;
    }

    /**
     * Battery current in hundredths of an ampere.
     */
    public final void setAmperage(int amperage) {
        amperageRaw = amperage;
    }

    /**
     * Total distance in metres.
     */
    public final void setOdometer(int odometer) {
        odometerRaw = odometer;
    }

    /**
     * Speed in hundredths of km/h.
     */
    public final void setSpeed(int speed) {
        wheelSpeedRaw = speed;
    }

    /**
     * Works out the values that follow from the others: power from voltage and current, and the
     * battery level from the voltage.
     */
    public final void refresh() {
        // Hundredths of a volt times hundredths of an ampere gives ten-thousandths of a watt, and
        // dividing by 100 gives hundredths. For example, 8400 times 1000 (84 V, 10 A), divided by
        // 100, gives 84000, which is 840.00 W. The long cast keeps the product from overflowing
        // int before the division.
        powerRaw = (int) ((long) voltageRaw * currentRaw / 100);
        batteryPercent = batteryFromVoltage(voltageRaw);
    }

    /**
     * Forgets the last wheel's readings, so that a new connection shows only what its wheel reports.
     */
    public final void clearReadings() {
        // Strings, protocolType, both battery objects and the light override are left as they are.
        wheelSpeedRaw = voltageRaw = currentRaw = batteryPercent = pwmAltRaw = powerRaw = mosTempRaw = 0;
        motorTempRaw = motorTempAltRaw = tripRaw = odometerRaw = tripSeconds = amperageRaw = 0;
        pwmRaw = pitchRaw = rollRaw = 0;
    }

    /**
     * Nothing registers for changes: the BLE manager updates the telemetry itself when a decoder
     * reports a complete reading.
     */
    public final void notifyListeners() {
    }

    /**
     * Battery level from the pack voltage (hundredths of a volt): linear from 3.30 V to 4.15 V a
     * cell, for the smallest usual series count (16, 20, 24, 30, 32 or 36 cells) the voltage fits.
     */
    private static int batteryFromVoltage(int voltage) {
        int[] series = {16, 20, 24, 30, 32, 36};
        // Packs above 36 times 4.25 V still count as 36 cells, so such high voltages clamp to 100
        // below.
        int cells = series[series.length - 1];
        for (int s : series) {
            // A series fits when the voltage is at most 4.25 V a cell. For example, 7500 (75.00 V)
            // is above 16 times 425 = 6800 but within 20 times 425 = 8500, so the pack counts as
            // 20 cells.
            if (voltage <= s * 425) {
                cells = s;
                break;
            }
        }
        // For 20 cells: (7500 - 6600) times 100 / 1700 = 52. Between 4.15 and 4.25 V a cell the
        // result passes 100, and the clamp holds it there. Below 3.30 V a cell it goes negative
        // and becomes 0.
        int percent = (voltage - cells * 330) * 100 / (cells * 85);
        return Math.max(0, Math.min(100, percent));
    }
}
