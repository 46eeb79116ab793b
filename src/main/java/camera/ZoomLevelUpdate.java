/*
 * CameraUpdate that computes its target position from the map's current camera and changes only
 * the zoom.
 */
package camera;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.maps.v_2;

/**
 * A camera move to a zoom level that keeps everything else (MapLibre's ZoomUpdate for zoomTo).
 */
public final class ZoomLevelUpdate implements CameraUpdate {
    public final double zoom;

    public ZoomLevelUpdate(double zoom) {
        this.zoom = zoom;
    }

    @Override
    public CameraPosition getCameraPosition(v_2 map) {
        CameraPosition current = map.getCameraPosition();
        // Target, tilt, bearing and padding are read when the update is applied, not when it was
        // created, so they match the camera at that moment.
        return new CameraPosition(current.target, zoom, current.tilt, current.bearing, current.padding);
    }
}
