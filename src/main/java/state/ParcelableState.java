/*
 * Holder of one int; its parcel constructor reads nothing, so version stays 0.
 */
package state;

import android.os.Parcel;

/**
 * A library view's saved state holding one int. Only its parcel creator, which nothing in the app
 * uses, builds one.
 */
public class ParcelableState {
    public int version;

    public ParcelableState(Parcel parcel) {
    }
}
