/*
 * Immutable result of one licence evaluation: state, support id, user-facing message and two
 * epoch-second deadlines, which LicenceManager sets to 0 when they do not apply. Permission is
 * delegated to the state, so only VALID and EMERGENCY_STOP permit use.
 */
package com.garvitro.monoeye.licence;

public final class LicenceDecision {
    public final LicenceState state;
    public final String supportId;
    public final String message;
    public final long expiresAtEpochSeconds;
    public final long emergencyEndsAtEpochSeconds;

    public LicenceDecision(
            LicenceState state,
            String supportId,
            String message,
            long expiresAtEpochSeconds,
            long emergencyEndsAtEpochSeconds
    ) {
        this.state = state;
        this.supportId = supportId;
        this.message = message;
        this.expiresAtEpochSeconds = expiresAtEpochSeconds;
        this.emergencyEndsAtEpochSeconds = emergencyEndsAtEpochSeconds;
    }

    public boolean permitsMonoEye() {
        return state.permitsMonoEye();
    }
}
