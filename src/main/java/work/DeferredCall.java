/*
 * Packs a deferred action into a Consumer. An integer kind is chosen at construction, and target
 * is fixed there too. accept casts target and value to the types that kind expects, so a
 * mismatched pair throws ClassCastException. Any kind other than 10 does nothing.
 */
package work;

import android.graphics.SurfaceTexture;

import com.garvitro.monoeye.LegacyCameraPreviewController;

import java.util.function.Consumer;

/**
 * A call handed to another component and made later with a value, picked by kind. Kind 10 takes
 * the preview renderer's camera texture: it gives it to the preview controller and asks for the
 * camera to be opened into it.
 */
public final class DeferredCall implements Consumer<Object> {

    public final int kind;
    public final Object target;

    public DeferredCall(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 10: {
                LegacyCameraPreviewController controller = (LegacyCameraPreviewController) target;
                controller.surfaceTexture = (SurfaceTexture) value;
                // The texture is stored before the open is scheduled, so the open runs with it
                // already set.
                controller.scheduleOpen(0L);
                return;
            }
            default:
                return;
        }
    }
}
