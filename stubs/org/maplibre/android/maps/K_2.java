package org.maplibre.android.maps;

/**
 * Stand-in for MapLibre's UiSettings: whether the user may rotate (j), tilt (k),
 * zoom (l), scroll (m), scroll sideways (n), double-tap zoom (o) and quick-zoom (p) the map. The
 * stand-in takes no touch input, so they are kept as state only.
 */
public final class K_2 {
    public boolean j = true;
    public boolean k = true;
    public boolean l = true;
    public boolean m = true;
    public boolean n = true;
    public boolean o = true;
    public boolean p = true;
}
