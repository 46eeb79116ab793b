// Stand-in for CameraX's CameraCaptureMetaData.AwbState.
package androidx.camera.core.impl;

public enum p_2 {
    UNKNOWN, INACTIVE, METERING, CONVERGED, LOCKED
}
