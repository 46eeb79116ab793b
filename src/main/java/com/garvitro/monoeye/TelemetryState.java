/*
 * Latest wheel and GPS readings kept in volatile fields, so values written on one thread are
 * visible to readers on another. readValue and formatValue apply a five-second freshness rule: GPS
 * speed is checked against lastGpsTime and every other metric against lastDataTime. Stale, empty
 * or unknown fields read as NaN, and formatValue shows them as "--".
 */
package com.garvitro.monoeye;

import java.util.Locale;

/**
 * Latitude and longitude start as NaN until a position has been stored.
 */
public final class TelemetryState { public volatile float wheelSpeed; public volatile float gpsSpeed; public volatile float voltage; public volatile float current; public volatile float battery; public volatile boolean charging; public volatile float pwm; public volatile int powerWatts; public volatile int mosTemp; public volatile int motorTemp; public volatile float pitch; public volatile float roll; public volatile float tripMeters; public volatile long lastDataTime; public volatile long lastGpsTime; public volatile float gpsBearing; public volatile int satellitesUsed; public volatile int satellitesInView; public volatile double latitude = Double.NaN; public volatile double longitude = Double.NaN;
    /** Headlight state: the last setLight call, else the wheel's reported light mode. */
    public volatile boolean headlightOn;
/**
 * Battery, PWM, power and both temperatures are rounded to whole numbers, so a PWM of 45.6 shows
 * "46". Other fields use one decimal with Locale.US, so 12.345 shows "12.3" with a period whatever
 * the device locale.
 */
public final String formatValue(TelemetryField fieldType) { if (fieldType == TelemetryField.EMPTY) { return ""; } if (fieldType == TelemetryField.GPS_SPEED) { if (lastGpsTime <= 0 || System.currentTimeMillis() - lastGpsTime >= 5000L) { return "--"; } } else if (!hasFreshData()) { return "--"; } float value = readValue(fieldType); if (Float.isNaN(value)) { return "--"; } switch (fieldType) { case BATTERY: case PWM: case POWER: case MOS_TEMP: case MOTOR_TEMP: return String.valueOf(Math.round(value));
        default: return Float.isNaN(value) || Float.isInfinite(value) ? "--" : String.format(Locale.US, "%.1f", value); } }
/**
 * A lastDataTime of 0 or less means no data has arrived yet, so the result is false.
 */
public final boolean hasFreshData() { return lastDataTime > 0 && System.currentTimeMillis() - lastDataTime < 5000L; }

    /**
     * Wheel speed is reported without sign, and magnitudes below 0.05 are shown as 0, so -0.03
     * reads 0 and -3.2 reads 3.2; a null field reads NaN.
     */
    public final float readValue(TelemetryField fieldType) { if (fieldType == null || fieldType == TelemetryField.EMPTY) { return Float.NaN; } if (fieldType == TelemetryField.GPS_SPEED) { return lastGpsTime > 0 && System.currentTimeMillis() - lastGpsTime < 5000L ? gpsSpeed : Float.NaN; } if (!hasFreshData()) { return Float.NaN; } switch (fieldType) { case BATTERY: return battery; case PWM: return pwm; case POWER: return powerWatts; case MOS_TEMP: return mosTemp; case MOTOR_TEMP: return motorTemp; case WHEEL_SPEED: float wheelSpeed = Math.abs(this.wheelSpeed); return wheelSpeed < 0.05f ? 0f : wheelSpeed; case VOLTAGE: return voltage; case CURRENT: return current; case PITCH: return pitch; case ROLL: return roll; case TRIP: return tripMeters; default: return Float.NaN; } }
}
