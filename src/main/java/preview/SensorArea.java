/*
 * Mutable holder of the sensor rectangle, which stays null until one is set.
 */
package preview;

import android.graphics.Rect;

/** The camera sensor's area, used to place the preview. */
public final class SensorArea {
    public Rect sensorRect;
}
