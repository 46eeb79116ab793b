package androidx.versionedparcelable;

import android.os.Parcel;

/**
 * Stand-in for androidx.versionedparcelable's ParcelImpl. Only its parcel creator, which nothing in
 * the app uses, names it.
 */
public class ParcelImpl {
    /**
     * Reads nothing from the parcel, unlike ParcelImpl.
     */
    public ParcelImpl(Parcel parcel) {
    }
}
