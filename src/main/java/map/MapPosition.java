/*
 * Describes a camera move in which each part is optional. getCameraPosition builds the new
 * position from the fields and takes the map's current value for any part left out.
 */
package map;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.v_2;

/**
 * MapLibre's CameraPositionUpdate: a camera move to a target, bearing, tilt, zoom and padding,
 * where a null target or padding and a negative number keep the current value.
 */
public final class MapPosition implements CameraUpdate {
    public final LatLng target;
    public final double bearing;
    public final double tilt;
    public final double zoom;
    public final double[] padding;

    public MapPosition(LatLng target, double bearing, double tilt, double zoom, double[] padding) {
        this.target = target;
        this.bearing = bearing;
        this.tilt = tilt;
        this.zoom = zoom;
        this.padding = padding;
    }

    @Override
    public CameraPosition getCameraPosition(v_2 map) {
        CameraPosition current = map.getCameraPosition();
        // The constructor takes bearing, tilt, zoom, but CameraPosition takes zoom, tilt, bearing,
        // so this argument order must be kept. Only a negative number keeps the current value:
        // zoom -1 with a current zoom of 12 gives 12, while zoom 0 gives 0.
        return new CameraPosition(target != null ? target : current.target, zoom < 0.0 ? current.zoom : zoom,
                tilt < 0.0 ? current.tilt : tilt, bearing < 0.0 ? current.bearing : bearing,
                padding != null ? padding : current.padding);
    }
}
