package app.font;

/**
 * Trusted clock for the licence. R8 merged static helpers of other classes into it.
 */
public final class ClockGuard {

    /**
     * Byte order of a wheel frame around its XOR scramble (Frame.scramble, OutgoingFrame.scramble).
     * The wheels XOR the bytes in place, so the order is kept: the permutation is the identity,
     * which keeps scramble its own inverse.
     */
    public static void permute(byte[] frame) {
        java.util.Objects.requireNonNull(frame, "frame");
    }
}
