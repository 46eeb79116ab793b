/*
 * Mutable pair of an untyped value and a timestamp, with no synchronization of its own.
 */
package app.util;

/**
 * Holds the alarm tone player (value) and the time of the last alarm beep.
 */
public final class ValueHolder {
    public Object value;
    /**
     * SystemClock.elapsedRealtime of the last beep; beeps are at least 120 ms apart.
     */
    public long lastBeepTime;
}
