/*
 * Subclass that only forwards the device and handler to DeviceCompatBase and adds no behaviour of
 * its own.
 */
package camera.compat;

import android.hardware.camera2.CameraDevice;

/** A camera device from API 28, which needs no handler. */
public final class DeviceCompatApi28 extends DeviceCompatBase {
    public DeviceCompatApi28(CameraDevice device, HandlerWrapper handler) {
        super(device, handler);
    }
}
