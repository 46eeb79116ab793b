package org.maplibre.android.util;

import android.os.Parcel;

/**
 * Stand-in for MapLibre's TileServerOptions. Only its parcel creator, which nothing in the app uses,
 * names it.
 */
public class TileServerOptions {
    public TileServerOptions(Parcel parcel) {
    }
}
