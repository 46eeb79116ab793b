/*
 * Shared holder built with 1 and null for cameras that report no profiles.
 */
package ranges;

import camera.compat.TypedHolder;

/** Dynamic ranges of a camera that reports no profiles. */
public final class RangeDefaults {
    public static final TypedHolder FALLBACK = new TypedHolder(1, null);
}
