// Stand-in for CameraX's SessionConfig.OutputConfig.
package androidx.camera.core.impl;

public class e_2 {
    public P_2 a;
}
