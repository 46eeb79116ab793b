/*
 * Holds the preview configuration together with the provider and the executor that surface
 * requests go to.
 */
package app.camera;

import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.impl.k0_2;

import java.util.concurrent.Executor;

import surface.SurfaceProviderCallback;

/** The preview use case (CameraX's Preview): hands its surface requests to a provider. */
public final class LegacyCameraUseCase {
    /**
     * Posts each task to a main-looper handler, so the task runs later on the main thread and
     * never inline.
     */
    public static final Executor DEFAULT_SURFACE_EXECUTOR = new Handler(Looper.getMainLooper())::post;
    public final k0_2 config;
    public Executor surfaceExecutor;
    public SurfaceProviderCallback surfaceProvider;

    public LegacyCameraUseCase(k0_2 config) {
        this.config = config;
    }

    /**
     * Only the provider changes here; surfaceExecutor keeps whatever it already held.
     */
    public void setSurfaceProvider(SurfaceProviderCallback provider) {
        surfaceProvider = provider;
    }
}
