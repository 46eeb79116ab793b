// Stand-in for CameraX's StreamSpec.
package androidx.camera.core.impl;

import android.util.Range;

public final class g_2 {
    public static final Range f = new Range<>(0, 0);
}
