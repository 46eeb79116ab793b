package org.maplibre.android.offline;

import android.os.Parcel;

/**
 * Stand-in for MapLibre's OfflineGeometryRegionDefinition. The app downloads no regions through MapLibre; only its
 * parcel creator, which nothing in the app uses, names it.
 */
public class OfflineGeometryRegionDefinition {
    public OfflineGeometryRegionDefinition(Parcel parcel) {
    }
}
