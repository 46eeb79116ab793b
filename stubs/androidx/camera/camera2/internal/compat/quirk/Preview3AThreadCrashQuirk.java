// Stand-in for CameraX's Preview3AThreadCrashQuirk: a device quirk, found by its class.
package androidx.camera.camera2.internal.compat.quirk;

public class Preview3AThreadCrashQuirk {
}
