/*
 * Lists the telemetry values the HUD can show, each with a full label and a short label. EMPTY is
 * a placeholder whose short label is empty.
 */
package com.garvitro.monoeye;

public enum TelemetryField {
    WHEEL_SPEED("Wheel speed", "Spd"),
    GPS_SPEED("GPS speed", "GPS"),
    BATTERY("Battery", "Batt"),
    VOLTAGE("Voltage", "V"),
    CURRENT("Current", "A"),
    PWM("PWM", "PWM"),
    POWER("Power", "W"),
    MOS_TEMP("MOS temp", "MOS"),
    MOTOR_TEMP("Motor temp", "Motor"),
    PITCH("Pitch", "Pitch"),
    ROLL("Roll", "Roll"),
    TRIP("Trip", "Trip"),
    EMPTY("Empty", "");

    public final String label;
    public final String shortLabel;

    TelemetryField(String label, String shortLabel) {
        this.label = label;
        this.shortLabel = shortLabel;
    }
}
