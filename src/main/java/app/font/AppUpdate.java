package app.font;

import org.maplibre.android.camera.CameraPosition;

import map.MapPosition;

/**
 * Self-update: update check, manifest, install. R8 merged static helpers of other classes into it.
 */
public final class AppUpdate {

    /** MapLibre's CameraUpdateFactory.newCameraPosition: a move to every value of the position. */
    public static MapPosition toMapPosition(CameraPosition position) {
        return new MapPosition(position.target, position.bearing, position.tilt, position.zoom, position.padding);
    }
}
