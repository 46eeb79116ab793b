/*
 * Stores the map passed to a on the panel, adjusts its settings and starting camera, then calls
 * loadStyleAsync; while the panel's map is disabled, the map is neither stored nor changed.
 */
package com.garvitro.monoeye;

import app.font.AppUpdate;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

public final class MapReadyHandler implements org.maplibre.android.maps.OnMapReadyCallback {
    public final MapPipPanel owner;

    public MapReadyHandler(MapPipPanel owner) {
        this.owner = owner;
    }

    public final void a(org.maplibre.android.maps.v_2 map) {
        if (owner.mapDisabled) return;

        owner.map = map;

        // Turn off the map's settings flags
        org.maplibre.android.maps.K_2 settings = map.b;
        settings.m = false;
        settings.j = false;
        settings.k = false;
        settings.l = false;
        settings.o = false;
        settings.p = false;

        map.d.h(7.0);
        owner.map.d.g(17.0);

        owner.zoom = 14.0;
        // The starting camera uses fixed coordinates and the zoom of 14 that was just stored in
        // owner.zoom.
        CameraPosition pos = new CameraPosition(new LatLng(55.7512, 37.6184), owner.zoom, -1.0, 0.0, null);
        owner.map.d(AppUpdate.toMapPosition(pos));

        owner.loadStyleAsync();
    }

}
