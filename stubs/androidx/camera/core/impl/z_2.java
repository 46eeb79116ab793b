// Stand-in for CameraX's CameraInternal: info, control and state of one camera.
package androidx.camera.core.impl;

public interface z_2 {
    x_2 k();

    CameraControlInternal c();

    Observable o();
}
