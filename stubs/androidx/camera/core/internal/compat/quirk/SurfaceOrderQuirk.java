// Stand-in for CameraX's SurfaceOrderQuirk: a device quirk, found by its class.
package androidx.camera.core.internal.compat.quirk;

public class SurfaceOrderQuirk {
}
