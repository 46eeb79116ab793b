/*
 * Holds a camera's dynamic range profiles object; that class exists only from API 33, so it can be
 * built only there.
 */
package ranges;

import android.hardware.camera2.params.DynamicRangeProfiles;

/** The dynamic range profiles of a camera from API 33. */
public final class ProfilesWrapper {
    public final DynamicRangeProfiles profiles;

    public ProfilesWrapper(DynamicRangeProfiles profiles) {
        this.profiles = profiles;
    }
}
