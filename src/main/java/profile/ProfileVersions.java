/*
 * Each constant is a four-byte version array named by the first API level it belongs to. The
 * arrays are public and writable, so callers must not write into them, or every user sees the
 * change.
 */
package profile;

/**
 * Baseline-profile format versions (androidx.profileinstaller ProfileVersion) by first API level.
 */
public final class ProfileVersions {
    public static final byte[] API_24 = {'0', '0', '1', 0};
    public static final byte[] API_26 = {'0', '0', '5', 0};
    public static final byte[] API_27 = {'0', '0', '9', 0};
    public static final byte[] API_28 = {'0', '1', '0', 0};
    public static final byte[] API_31 = {'0', '1', '5', 0};
}
