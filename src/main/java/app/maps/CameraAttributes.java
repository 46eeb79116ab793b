/*
 * Immutable start camera, read once in the constructor from a TypedArray. Each float is widened
 * into a double field.
 */
package app.maps;

import android.content.res.TypedArray;

import org.maplibre.android.geometry.LatLng;

/**
 * MapLibre's CameraPosition.Builder(TypedArray): the starting camera from the map view's
 * attributes (indices of MapStyleable.mapViewAttrs), 0 where unset.
 */
public final class CameraAttributes {
    public final double bearing;
    public final LatLng target;
    public final double tilt;
    public final double zoom;

    public CameraAttributes(TypedArray array) {
        bearing = array.getFloat(2, 0.0f);
        // Indices 5 and 6 are used as latitude then longitude, the LatLng constructor order; when
        // both are unset the target is 0, 0.
        target = new LatLng(array.getFloat(5, 0.0f), array.getFloat(6, 0.0f));
        tilt = array.getFloat(7, 0.0f);
        zoom = array.getFloat(8, 0.0f);
    }
}
