// Stand-in for CameraX's CameraCaptureMetaData.AeState.
package androidx.camera.core.impl;

public enum n_2 {
    UNKNOWN, INACTIVE, SEARCHING, FLASH_REQUIRED, CONVERGED, LOCKED
}
