/*
 * Licence outcomes reported to callers; only VALID and EMERGENCY_STOP permit MonoEYE use.
 */
package com.garvitro.monoeye.licence;

public enum LicenceState {
    PENDING,
    VALID,
    EMERGENCY_STOP,
    BLOCKED,
    REVOKED,
    TAMPERED;

    public boolean permitsMonoEye() {
        return this == VALID || this == EMERGENCY_STOP;
    }
}
