/*
 * Immutable snapshot of the stored licence, with all nine values fixed in the constructor, so any
 * change means building a new record.
 */
package app.base64url;

/**
 * The stored licence state: the lease and the ids, the trusted-clock snapshot (trusted UTC in ms
 * and the elapsedRealtime it was taken at), the end of the emergency grace in epoch seconds, and
 * the tamper and grace-used flags.
 */
public final class LicenceRecord {
    public final String lease;
    public final String supportId;
    public final String deviceId;
    public final String channel;
    public final long trustedTimeMillis;
    /**
     * Measured on the elapsedRealtime clock, which counts from boot, so it cannot be compared
     * directly with trustedTimeMillis or with epoch times.
     */
    public final long elapsedAtSnapshot;
    /**
     * Kept in seconds, unlike trustedTimeMillis, so multiply by 1000 before comparing it with
     * millisecond values.
     */
    public final long emergencyEndsAt;
    public final boolean tampered;
    public final boolean emergencyUsed;

    public LicenceRecord(String lease, String supportId, String deviceId, String channel,
            long trustedTimeMillis, long elapsedAtSnapshot, long emergencyEndsAt,
            boolean tampered, boolean emergencyUsed) {
        this.lease = lease;
        this.supportId = supportId;
        this.deviceId = deviceId;
        this.channel = channel;
        this.trustedTimeMillis = trustedTimeMillis;
        this.elapsedAtSnapshot = elapsedAtSnapshot;
        this.emergencyEndsAt = emergencyEndsAt;
        this.tampered = tampered;
        this.emergencyUsed = emergencyUsed;
    }
}
