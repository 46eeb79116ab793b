// Stand-in for CameraX's CameraInfoInternal.
package androidx.camera.core.impl;

public interface x_2 {
    x_2 f();
}
