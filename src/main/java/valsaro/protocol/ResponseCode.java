/*
 * Pairs each register byte with the number of bytes to ask for. ValsaroPollTask puts getValue in a
 * request's command byte and length in its one-byte payload, so LiveData asks register 0xB0 for 32
 * bytes.
 */
package valsaro.protocol;

/**
 * Registers of the Valsaro (55 AA) protocol. A reply carries the register in its command byte;
 * ValsaroPollTask reads them in turn.
 */
public enum ResponseCode {
    SerialNumber(0x10, 14),
    SerialNumber2(0x13, 6),
    SerialNumber3(0x16, 2),
    Firmware(0x1A, 2),
    LiveData(0xB0, 32),
    LiveData2(0x20, 6),
    LiveData3(0x3A, 6),
    LiveData4(0x27, 6),
    LiveData5(0x26, 4);

    private final int value;
    /**
     * Bytes to ask for when reading the register.
     */
    public final int length;

    ResponseCode(int value, int length) {
        this.value = value;
        this.length = length;
    }

    public final int getValue() {
        return value;
    }
}
