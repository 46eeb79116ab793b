package org.maplibre.android.geometry;

import android.os.Parcel;

/**
 * Stand-in for MapLibre's LatLng: a latitude and a longitude in degrees.
 */
public class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Accepts latitudes past 90, unlike MapLibre's LatLng.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng(Parcel parcel) {
        this(parcel.readDouble(), parcel.readDouble());
    }
}
