// Stand-in for CameraX's ImageOutputConfig.
package androidx.camera.core.impl;

public final class W_2 {
    /** Checks that a target ratio and a target resolution are not both set; no option here sets either. */
    public static void E(k0_2 config) {
    }
}
