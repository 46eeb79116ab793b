/*
 * Immutable pairing of a CameraDevice with a HandlerWrapper, set once in the constructor and
 * exposed as public final fields to subclasses and callers.
 */
package camera.compat;

import android.hardware.camera2.CameraDevice;

/** A camera device with the handler of its callbacks (CameraX's CameraDeviceCompatBaseImpl). */
public class DeviceCompatBase {
    public final CameraDevice device;
    public final HandlerWrapper handler;

    public DeviceCompatBase(CameraDevice device, HandlerWrapper handler) {
        this.device = device;
        this.handler = handler;
    }
}
