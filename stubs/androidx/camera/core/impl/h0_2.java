// Stand-in for CameraX's Observable.Observer.
package androidx.camera.core.impl;

public interface h0_2 {
    void o(Object value);

    void e(Throwable error);
}
