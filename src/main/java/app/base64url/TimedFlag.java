/*
 * Immutable pair of a millisecond time and a rolled-back flag.
 */
package app.base64url;

public final class TimedFlag {
    public final long timeMillis;
    public final boolean rolledBack;

    public TimedFlag(long timestamp, boolean enabled) {
        this.timeMillis = timestamp;
        this.rolledBack = enabled;
    }
}
