// Stand-in for CameraX's Config.Option: an option id and the request key it stands for.
package androidx.camera.core.impl;

import android.hardware.camera2.CaptureRequest;

public final class c {
    public final String a;
    public final CaptureRequest.Key c;

    public c(String a, CaptureRequest.Key c) {
        this.a = a;
        this.c = c;
    }
}
