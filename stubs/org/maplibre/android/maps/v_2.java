package org.maplibre.android.maps;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

/**
 * Stand-in for MapLibre's MapLibreMap: the camera, the gesture settings and the
 * loaded style, kept as state. Camera moves take effect at once; nothing is rendered.
 */
public final class v_2 {
    public final K_2 b = new K_2();
    public final Transform d;
    public H_2 style;

    public v_2(w_2 options) {
        CameraPosition start = options.a != null && options.a.target != null
                ? options.a : new CameraPosition(new LatLng(0.0, 0.0), 0.0, 0.0, 0.0, null);
        d = new Transform(start, options.o, options.p);
        d.moveTo(start);
    }

    public CameraPosition getCameraPosition() {
        return d.position;
    }

    /** The loaded style, or null before one is set. */
    public H_2 c() {
        return style;
    }

    /** Moves the camera. */
    public void d(CameraUpdate update) {
        d.moveTo(update.getCameraPosition(this));
    }

    /** Animates the camera; the stand-in has no frames to animate, so it moves at once. */
    public void a(CameraUpdate update) {
        d(update);
    }

    /**
     * Scrolls the map by a distance in pixels: the content moves right and down, so the camera
     * target moves west and north. One world width is 512 px at zoom 0.
     */
    public void g(float x, float y) {
        CameraPosition p = d.position;
        double degreesPerPixel = 360.0 / (512.0 * Math.pow(2.0, p.zoom));
        double lat = p.target.latitude + y * degreesPerPixel * Math.cos(Math.toRadians(p.target.latitude));
        // Moves along north and east whatever the bearing, whereas MapLibre scrolls in screen
        // directions.
        double lon = p.target.longitude - x * degreesPerPixel;
        lat = Math.max(-85.0, Math.min(85.0, lat));
        lon = ((lon + 540.0) % 360.0) - 180.0;
        d.moveTo(new CameraPosition(new LatLng(lat, lon), p.zoom, p.tilt, p.bearing, p.padding));
    }

    /**
     * Loads a style from its JSON and returns it. The real map loads it in the background and calls
     * back; the stand-in has nothing to fetch, so the style is ready on return.
     */
    public H_2 setStyle(String json) {
        style = new H_2(json);
        return style;
    }
}
