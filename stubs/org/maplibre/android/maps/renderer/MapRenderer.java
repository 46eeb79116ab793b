package org.maplibre.android.maps.renderer;

/**
 * Stand-in for MapLibre's MapRenderer: there is no GL thread, so it only keeps whether the map
 * view paused or resumed it.
 */
public class MapRenderer {
    public boolean paused;

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }
}
