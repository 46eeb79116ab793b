package result;

import android.os.Parcel;

/**
 * A library Parcelable of androidx.activity (IntentSenderRequest, by its creator's field name), as
 * R8 moved it into the app. Only its parcel creator, which nothing in the app uses, names it.
 */
public class ParcelableWrapper {
    public ParcelableWrapper(Parcel parcel) {
    }
}
