package state;

import android.os.Parcel;

/**
 * A library view's saved state holding one int, as R8 moved it into the app. Only its parcel
 * creator, which nothing in the app uses, builds one.
 */
public class ParcelableState {
    public int version;

    public ParcelableState(Parcel parcel) {
    }
}
