/*
 * Wrappers around the Class-typed getParcelableExtra and readParcelable overloads, which exist
 * only from API 33; ParcelCreator calls readLatLng only after checking SDK_INT >= 33.
 */
package app.ble;

import android.content.Intent;
import android.os.Parcel;

import org.maplibre.android.geometry.LatLng;

public abstract class ParcelExtras {
    public static Object getDataExtra(Intent intent) {
        return intent.getParcelableExtra("data", Intent.class);
    }

    public static Object getIntentExtra(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }

    public static Object readLatLng(Parcel parcel, ClassLoader classLoader) {
        return parcel.readParcelable(classLoader, LatLng.class);
    }
}
