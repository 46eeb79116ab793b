// Stand-in for CameraX's CameraCaptureResult: the 3A states and timestamp of one capture.
package androidx.camera.core.impl;

import android.hardware.camera2.CaptureResult;

public interface CameraCaptureResult {
    long getTimestamp();

    p_2 getAwbState();

    o_2 getAfState();

    n_2 getAeState();

    CaptureResult getCaptureResult();
}
