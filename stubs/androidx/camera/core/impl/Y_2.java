// Stand-in for CameraX's holder of an L_2 (not identified further).
package androidx.camera.core.impl;

public interface Y_2 {
    L_2 s();
}
