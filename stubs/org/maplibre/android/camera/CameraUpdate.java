package org.maplibre.android.camera;

import org.maplibre.android.maps.v_2;

/**
 * Stand-in for MapLibre's CameraUpdate: a change that gives the camera position to move to from
 * the map's current one.
 */
public interface CameraUpdate {
    CameraPosition getCameraPosition(v_2 map);
}
