/*
 * Maps each request command to the byte written into a frame's command field.
 */
package valsaro.protocol;

public enum CommandType {
    Read(0x01),
    Write(0x03),
    Get(0x04),
    GetKey(0x5B);

    private final int value;

    CommandType(int i) {
        value = i;
    }

    public final int getValue() {
        return value;
    }
}
