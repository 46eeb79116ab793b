/*
 * Thin holder of CameraCharacteristics whose get forwards a key lookup and returns the value
 * untyped, leaving the cast to callers; a key the camera lacks gives null.
 */
package camera.compat;

import android.hardware.camera2.CameraCharacteristics;

/** A camera's characteristics (CameraX's CameraCharacteristicsCompat). */
public final class CharacteristicsCompat {
    public final CameraCharacteristics characteristics;

    public CharacteristicsCompat(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    public Object get(CameraCharacteristics.Key key) {
        return characteristics.get(key);
    }
}
