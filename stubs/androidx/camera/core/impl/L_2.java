// Stand-in for CameraX's config type returned by Y_2.s().
package androidx.camera.core.impl;

public interface L_2 {
}
