package org.maplibre.android.maps;

import org.maplibre.android.camera.CameraPosition;

/**
 * Stand-in for MapLibre's Transform: the camera position and the zoom range it is kept in.
 */
public final class Transform {
    public CameraPosition position;
    public double minZoom;
    public double maxZoom;

    Transform(CameraPosition position, double minZoom, double maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.position = position;
    }

    /** Sets the lowest zoom the camera may have. */
    public void h(double zoom) {
        // Takes any value, where MapLibre ignores a zoom outside its supported range.
        minZoom = zoom;
        moveTo(position);
    }

    /** Sets the highest zoom the camera may have. */
    public void g(double zoom) {
        maxZoom = zoom;
        moveTo(position);
    }

    /** Moves the camera, with the zoom clamped into the allowed range. */
    public void moveTo(CameraPosition next) {
        double zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        position = new CameraPosition(next.target, zoom, next.tilt, next.bearing, next.padding);
    }
}
