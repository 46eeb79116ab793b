// Stand-in for CameraX's PreviewConfig.
package androidx.camera.core.impl;

public final class k0_2 {
    public final j0_2 config;

    public k0_2(j0_2 config) {
        this.config = config;
    }
}
