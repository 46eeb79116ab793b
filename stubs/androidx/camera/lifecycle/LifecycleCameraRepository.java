// Stand-in for CameraX's LifecycleCameraRepository: the use cases bound to lifecycles.
package androidx.camera.lifecycle;

import java.util.ArrayList;
import java.util.List;

public final class LifecycleCameraRepository {
    public final List bound = new ArrayList();

    public void i() {
        bound.clear();
    }
}
