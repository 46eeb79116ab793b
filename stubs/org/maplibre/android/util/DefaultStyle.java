package org.maplibre.android.util;

import android.os.Parcel;

/**
 * Stand-in for MapLibre's DefaultStyle. Only its parcel creator, which nothing in the app uses,
 * names it.
 */
public class DefaultStyle {
    public DefaultStyle(Parcel parcel) {
    }
}
