package org.maplibre.android.geometry;

/**
 * Stand-in for MapLibre's ProjectedMeters: northing (a) and easting (b) in metres. Only its parcel
 * creator, which nothing in the app uses, builds one.
 */
public class ProjectedMeters {
    public double a;
    public double b;
}
