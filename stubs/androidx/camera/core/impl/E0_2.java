// Stand-in for CameraX's TagBundle: tags attached to a capture.
package androidx.camera.core.impl;

public class E0_2 {
    public static final E0_2 b = new E0_2();
}
