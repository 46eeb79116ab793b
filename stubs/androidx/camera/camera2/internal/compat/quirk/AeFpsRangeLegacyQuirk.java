// Stand-in for CameraX's AeFpsRangeLegacyQuirk: a device quirk carrying the AE fps range to use.
package androidx.camera.camera2.internal.compat.quirk;

import android.util.Range;

public class AeFpsRangeLegacyQuirk {
    public Range a;
}
