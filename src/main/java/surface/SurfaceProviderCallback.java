/*
 * Contract for answering a surface request; SurfaceTask calls it.
 */
package surface;

/** Provides the surface a preview asks for (CameraX's Preview.SurfaceProvider). */
public interface SurfaceProviderCallback {
    void onSurfaceRequested(SurfaceRequestData request);
}
