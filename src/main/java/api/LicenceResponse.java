/*
 * Carries one /v1/status answer as seven final strings set once in the constructor, so an instance
 * never changes after it is built. The constructor checks nothing, so any field may be null or
 * empty exactly as the caller passed it.
 */
package api;

/**
 * The licence server's answer to /v1/status, with the challenge the lease must be bound to
 * (empty when no lease came).
 */
public final class LicenceResponse {
    public final String status;
    public final String deviceId;
    public final String supportId;
    public final String channel;
    public final String lease;
    public final String challengeId;
    public final String nonce;

    public LicenceResponse(String status, String deviceId, String supportId, String channel,
            String lease, String challengeId, String nonce) {
        this.status = status;
        this.deviceId = deviceId;
        this.supportId = supportId;
        this.channel = channel;
        this.lease = lease;
        this.challengeId = challengeId;
        this.nonce = nonce;
    }
}
