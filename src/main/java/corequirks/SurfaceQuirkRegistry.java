/*
 * Holds one shared quirk lookup built over a new, empty list.
 */
package corequirks;

import app.licence.QuirkLookup;

import java.util.ArrayList;

/** The core quirks of this device (CameraX's DeviceQuirks); none are known here. */
public final class SurfaceQuirkRegistry {
    public static final QuirkLookup INSTANCE = new QuirkLookup(new ArrayList());
}
