/*
 * Turns the wall clock into a millisecond time that can never fall below a floor built from a
 * saved snapshot of savedTrusted and savedElapsed. evaluate builds that floor from the monotonic
 * elapsed time. It flags a wall clock that lags the floor by more than one minute, and otherwise
 * returns the later of wall clock and floor. The caller keeps the snapshot between calls and
 * passes it in each time.
 */
package app.font;

import app.base64url.TimedFlag;

/**
 * Trusted clock for the licence; also a static helper that the wheel frames call.
 */
public final class ClockGuard {

    /**
     * Byte order of a wheel frame around its XOR scramble (Frame.scramble, OutgoingFrame.scramble).
     * The wheels XOR the bytes in place, so the order is kept: the permutation is the identity,
     * which keeps scramble its own inverse.
     */
    public static void permute(byte[] frame) {
    }

    /** Slack for the wall clock falling behind the trusted time, as small network time corrections do. */
    private static final long ROLLBACK_SLACK_MS = 60_000L;

    /**
     * Trusted UTC in ms from the wall clock, checked against the last snapshot (trusted time and
     * the elapsedRealtime it was taken at; 0 when there is none). Since the same boot, the trusted
     * time has moved on by the elapsed time; after a reboot, elapsedRealtime starts again below the
     * snapshot and only the snapshot itself is a floor. A wall clock more than the slack behind
     * that floor is flagged as rolled back, and the floor is the trusted time then.
     */
    public static TimedFlag evaluate(long wallNow, long elapsedNow, long savedTrusted, long savedElapsed) {
        // With no snapshot (savedTrusted 0 or negative) there is no floor, so the wall clock is
        // returned as it is and is never flagged.
        if (savedTrusted <= 0L) {
            return new TimedFlag(wallNow, false);
        }
        // Same boot: the floor moves on by the elapsed time since the snapshot. For example,
        // savedTrusted 1 000 000 taken at elapsed 5 000, now at elapsed 65 000, gives 1 060 000.
        // After a reboot elapsedNow is below savedElapsed, so the floor stays at savedTrusted.
        final long floor = elapsedNow >= savedElapsed
                ? savedTrusted + (elapsedNow - savedElapsed)
                : savedTrusted;
        // With that floor, a wall clock of 990 000 is below 1 000 000 and is flagged, and the
        // floor is returned. A wall clock of 1 010 000 passes, but max still gives 1 060 000, so
        // the result never drops below the floor.
        if (wallNow < floor - ROLLBACK_SLACK_MS) {
            return new TimedFlag(floor, true);
        }
        return new TimedFlag(Math.max(wallNow, floor), false);
    }
}
