// Stand-in for CameraX's CaptureSessionOnClosedNotCalledQuirk: a device quirk, found by its class.
package androidx.camera.camera2.internal.compat.quirk;

public class CaptureSessionOnClosedNotCalledQuirk {
}
