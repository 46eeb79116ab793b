package app.font;

/**
 * Trusted clock for the licence. R8 merged static helpers of other classes into it.
 */
public final class ClockGuard {
}
