/*
 * Byte addresses of bus devices, used in the source and target fields of frames.
 */
package valsaro.protocol;

public enum DeviceId {
    BMS1(0x11),
    BMS2(0x12),
    Controller(0x14),
    KeyGenerator(0x16),
    App(0x3e);

    private final int value;

    DeviceId(int i) {
        this.value = i;
    }

    public final int getValue() {
        return value;
    }
}
