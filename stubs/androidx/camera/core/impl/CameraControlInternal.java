// Stand-in for CameraX's CameraControlInternal.
package androidx.camera.core.impl;

import android.graphics.Rect;

public interface CameraControlInternal {
    Rect e();
}
