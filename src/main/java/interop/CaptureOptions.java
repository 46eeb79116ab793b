/*
 * Config wrapper tagged with an int kind, plus a factory that turns a camera2 capture-request key
 * into an option.
 */
package interop;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.core.impl.c;
import androidx.camera.core.impl.j0_2;
import androidx.camera.core.impl.p0_2;

/** Capture request options of a camera2 config (CameraX's Camera2ImplConfig). */
public final class CaptureOptions extends p0_2 {
    public final int kind;

    public CaptureOptions(int kind, j0_2 config) {
        super(config);
        this.kind = kind;
    }

    public static c optionFor(CaptureRequest.Key key) {
        // The id is the key's name with a captureRequest. prefix, so a key named
        // android.control.aeMode becomes captureRequest.android.control.aeMode.
        return new c("captureRequest." + key.getName(), key);
    }
}
