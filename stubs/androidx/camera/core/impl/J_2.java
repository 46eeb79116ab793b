// Stand-in for CameraX's CaptureConfig: surfaces, options and template of one request.
package androidx.camera.core.impl;

import java.util.List;

public final class J_2 {
    public static final c h = new c("captureConfig.rotation", null);
    public static final c i = new c("captureConfig.jpegQuality", null);
    public static final c j = new c("captureConfig.frameRate", null);
    public final List a;
    public final j0_2 b;
    public final int c;
    public final Object f;
    public final CameraCaptureResult g;

    public J_2(List a, j0_2 b, int c, Object f, CameraCaptureResult g) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.f = f;
        this.g = g;
    }

    /** Preview stabilization mode; 0, unspecified, as nothing here sets one. */
    public int a() {
        return 0;
    }

    /** Video stabilization mode; 0, unspecified, as nothing here sets one. */
    public int b() {
        return 0;
    }
}
