/*
 * The constructor reads nothing from the parcel, so every instance it builds is empty.
 */
package result;

import android.os.Parcel;

/**
 * A library Parcelable of androidx.activity (IntentSenderRequest, by its creator's field name).
 * Only its parcel creator, which nothing in the app uses, names it.
 */
public class ParcelableWrapper {
    public ParcelableWrapper(Parcel parcel) {
    }
}
