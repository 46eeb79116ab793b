/*
 * Frame layout that holds a camera preview's state: camera info, sensor area, the chosen
 * implementation and mode, and an observer slot. Its surface provider is created once with the
 * layout and handed to the camera, and shouldUseTexture picks which implementation to build.
 */
package preview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.core.impl.x_2;

import java.util.concurrent.atomic.AtomicReference;

import app.base64url.CallbackAdapter;
import surface.SurfaceProviderCallback;
import surface.SurfaceRequestData;

/** A camera preview view (CameraX's PreviewView). */
public class PreviewLayout extends FrameLayout {
    public x_2 cameraInfo;
    public final SensorArea sensorArea = new SensorArea();
    public PreviewImplementation implementation;
    public PreviewMode mode = PreviewMode.SURFACE;
    public final Object transform = new Object();
    public Object streamStateData;
    /**
     * An AtomicReference, so the observer can be swapped and read from different threads without a
     * lock.
     */
    public final AtomicReference streamObserver = new AtomicReference();
    public final View overlayView;
    /**
     * Made in the field initializer, so getSurfaceProvider returns the same object every time.
     */
    private final SurfaceProviderCallback surfaceProvider = new CallbackAdapter(28, this);

    public PreviewLayout(Context context) {
        super(context);
        overlayView = new View(context);
    }

    public SurfaceProviderCallback getSurfaceProvider() {
        return surfaceProvider;
    }

    /**
     * The request is not looked at: TEXTURE gives true and SURFACE gives false.
     */
    public static boolean shouldUseTexture(SurfaceRequestData request, PreviewMode mode) {
        return mode == PreviewMode.TEXTURE;
    }
}
