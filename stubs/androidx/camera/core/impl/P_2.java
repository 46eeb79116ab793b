// Stand-in for CameraX's DeferrableSurface.
package androidx.camera.core.impl;

public abstract class P_2 {
    public Class j;

    public abstract void b();
}
