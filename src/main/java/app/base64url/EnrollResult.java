/*
 * Holds the enrolment answer as three final values fixed at construction. Nothing here checks
 * them, so the ids may be null or empty.
 */
package app.base64url;

/**
 * The ids the licence server gave at enrolment. kind is 0 for this use.
 */
public final class EnrollResult {
    public final String deviceId;
    public final int kind;
    public final String supportId;

    public EnrollResult(String deviceId, int kind, String supportId) {
        this.deviceId = deviceId;
        this.kind = kind;
        this.supportId = supportId;
    }
}
