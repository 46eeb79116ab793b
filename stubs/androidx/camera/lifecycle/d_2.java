// Stand-in for CameraX's ProcessCameraProvider: binds use cases to a lifecycle owner.
package androidx.camera.lifecycle;

import java.util.Arrays;

import app.camera.CameraSelection;
import app.camera.LegacyCameraUseCase;

public final class d_2 {
    public final LifecycleCameraRepository c_2 = new LifecycleCameraRepository();
    public int operatingMode;

    public static void b(d_2 provider, int mode) {
        provider.operatingMode = mode;
    }

    public void c(Object lifecycleOwner, CameraSelection selector, LegacyCameraUseCase... useCases) {
        // Ignores owner and selector; bindToLifecycle opens that camera.
        c_2.bound.addAll(Arrays.asList(useCases));
    }
}
