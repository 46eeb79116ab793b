/*
 * One shared QuirkLookup over an empty list: while nothing is added, contains is false and get
 * returns null.
 */
package camera2quirks;

import app.licence.QuirkLookup;

import java.util.ArrayList;

/** The camera2 quirks of this device (CameraX's DeviceQuirks); none are known here. */
public final class QuirkRegistry {
    public static final QuirkLookup INSTANCE = new QuirkLookup(new ArrayList());
}
