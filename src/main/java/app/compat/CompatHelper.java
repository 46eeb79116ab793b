package app.compat;

/**
 * API-level helpers outlined by R8.
 */
public final class CompatHelper {
}
