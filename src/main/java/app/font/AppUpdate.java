package app.font;

/**
 * Self-update: update check, manifest, install. R8 merged static helpers of other classes into it.
 */
public final class AppUpdate {
}
