// Stand-in for CameraX's CaptureRequestOptions: the capture request options of a config.
package androidx.camera.core.impl;

public class p0_2 extends j0_2 {
    public p0_2(j0_2 config) {
        super(config.G);
    }
}
