/*
 * Camera info object that answers f with itself and carries a mutable camera id plus a Holder that
 * wraps this same instance.
 */
package camerainfo;

import androidx.camera.core.impl.x_2;

/** A camera's info with its camera2 id (CameraX's Camera2CameraInfoImpl). */
public class CameraInfoDetails implements x_2 {
    public String cameraId;
    /** The camera2 interop view on this info (Camera2CameraInfo). */
    public final Holder holder = new Holder(this);

    @Override
    public x_2 f() {
        return this;
    }

    public static final class Holder {
        public final Object value;

        public Holder(Object value) {
            this.value = value;
        }
    }
}
