package app.base64url;

/**
 * Immutable pair of a timestamp and whether the flag is enabled.
 */
public final class TimedFlag {
    public final long timestamp;
    public final boolean enabled;

    public TimedFlag(long timestamp, boolean enabled) {
        this.timestamp = timestamp;
        this.enabled = enabled;
    }
}
