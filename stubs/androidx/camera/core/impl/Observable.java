// Stand-in for CameraX's Observable.
package androidx.camera.core.impl;

import java.util.concurrent.Executor;

public interface Observable {
    void a(Executor executor, h0_2 observer);
}
