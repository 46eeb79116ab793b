/*
 * Timing fields of one scroll, plus a ramp function over time.
 */
package app.scroll;

/**
 * Ramp of one auto-scroll: full speed until stopTime, then down from stopValue to 0 over
 * rampDownDuration.
 */
public class ScrollState {
    public long startTime;
    public long stopTime;
    public long lastDeltaTime;
    public float stopValue;
    public int rampDownDuration;
    public float velocity;

    public float valueAt(long time) {
        // Before stopTime, or while stopTime is negative, the value is 1. With stopValue 1, a
        // rampDownDuration of 200 gives 0.75 at 50 ms past stopTime and 0 from 200 ms on. max(1,
        // …) avoids dividing by zero.
        if (stopTime < 0L || time < stopTime) return 1.0F;
        return Math.max(0.0F, stopValue * (1.0F - (time - stopTime) / (float) Math.max(1, rampDownDuration)));
    }
}
