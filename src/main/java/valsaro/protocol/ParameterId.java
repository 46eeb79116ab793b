/*
 * Codes for the parameter byte of a request frame, one for each setting or reading that can be
 * addressed; getValue supplies the int placed in OutgoingFrame.parameter, as ledModeQuery does
 * with LedMode.
 */
package valsaro.protocol;

public enum ParameterId {
    GetKey(0x00),
    SerialNumber(0x10),
    Firmware(0x1A),
    BatteryLevel(0x22),
    Angles(0x61),  // 97
    Bat1Fw(0x66),
    Bat2Fw(0x67),
    BleVersion(0x68),
    ActivationDate(0x69),
    LockMode(0x70),
    LimitedMode(0x72),
    LimitModeSpeed1Km(0x73),
    LimitModeSpeed(0x74),
    Calibration(0x75),
    Alarms(0x7C),
    Alarm1Speed(0x7D),
    Alarm2Speed(0x7E),
    Alarm3Speed(0x7F),
    LiveData(0xB0),
    LedMode(0xC6),
    LedColor1(0xC8),
    LedColor2(0xCA),
    LedColor3(0xCC),
    LedColor4(0xCE),
    PedalSensivity(0xD2),
    DriveFlags(0xD3),
    SpeakerVolume(0xF5);

    private final int value;

    ParameterId(int i) {
        this.value = i;
    }

    public final int getValue() {
        return value;
    }
}
