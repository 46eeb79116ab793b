package org.maplibre.android.maps;

/**
 * Stand-in for MapLibre's OnMapReadyCallback: a(map) is called once the map view has its map.
 */
public interface OnMapReadyCallback {
    void a(v_2 map);
}
