package org.maplibre.android.geometry;

/**
 * Stand-in for MapLibre's LatLngBounds: north and south latitudes, east and west longitudes. Only
 * its parcel creator, which nothing in the app uses, builds one.
 */
public class LatLngBounds {
    public static final Companion Companion = new Companion();
    public final double latitudeNorth;
    public final double longitudeEast;
    public final double latitudeSouth;
    public final double longitudeWest;

    public LatLngBounds(double latitudeNorth, double longitudeEast, double latitudeSouth, double longitudeWest) {
        this.latitudeNorth = latitudeNorth;
        this.longitudeEast = longitudeEast;
        this.latitudeSouth = latitudeSouth;
        this.longitudeWest = longitudeWest;
    }

    /** The Kotlin companion object of the real class; it holds nothing here. */
    public static final class Companion {
    }
}
