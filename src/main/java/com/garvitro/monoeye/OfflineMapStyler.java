/*
 * Sets up the user-location display once the map style is loaded: an empty GeoJSON source named
 * user-location, then a translucent halo circle layer and a smaller stroked dot layer. It then
 * walks from the owning PostedTask to its MapPipTask and MapPipPanel and marks the panel's map
 * ready. Unless the panel is tracking, it centres the camera on the combined extent of the
 * installed regions, and it always finishes with a location update.
 */
package com.garvitro.monoeye;

import android.graphics.Color;
import android.util.Log;

import java.util.List;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

import colors.ColorFormat;
import map.MapPosition;
import style.LayerProperty;
import tasks.PostedTask;

/**
 * Adds the user-location source and circle layers once the map style is ready and, unless tracking,
 * centres the map on the bounds of the installed offline regions.
 */
public final class OfflineMapStyler {
    public final PostedTask owner;

    public OfflineMapStyler(PostedTask owner) {
        this.owner = owner;
    }

    public final void applyStyle(org.maplibre.android.maps.H_2 mapStyle) {
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(new Feature[0]);
        GeoJsonSource source = new GeoJsonSource();
        source.checkThread();
        source.initialize("user-location", null);
        source.a(featureCollection);
        mapStyle.b(source);
        // Halo: radius 12 at 0.45 opacity, wider than the dot's 5.5 so it forms a ring around it.
        final CircleLayer haloLayer = new CircleLayer("user-location-halo"); LayerProperty[] haloProperties = new LayerProperty[3]; haloProperties[0] = new LayerProperty("circle-radius", Float.valueOf(12.0f)); haloProperties[1] = new LayerProperty("circle-color", ColorFormat.toRgbaString(Color.parseColor("#44AAFF"))); haloProperties[2] = new LayerProperty("circle-opacity", Float.valueOf(0.45f));
        haloLayer.b(haloProperties);
        // Dot: radius 5.5 with a stroke of width 2; -1 as an ARGB int is opaque white.
        CircleLayer dotLayer = new CircleLayer("user-location-circle"); LayerProperty[] dotProperties = new LayerProperty[4]; dotProperties[0] = new LayerProperty("circle-radius", Float.valueOf(5.5f)); dotProperties[1] = new LayerProperty("circle-color", ColorFormat.toRgbaString(Color.parseColor("#40C4FF"))); dotProperties[2] = new LayerProperty("circle-stroke-width", Float.valueOf(2.0f)); dotProperties[3] = new LayerProperty("circle-stroke-color", ColorFormat.toRgbaString(-1));
        dotLayer.b(dotProperties);
        // The dot is added after the halo, so it is drawn above it.
        mapStyle.a(haloLayer);
        mapStyle.a(dotLayer);
        PostedTask task = owner;
        MapPipTask mapPipTask = (MapPipTask) task.owner;
        MapPipPanel panel = mapPipTask.owner;
        panel.mapReady = true;
        List list = (List) task.regions;
        if (!list.isEmpty()) {
            if (!panel.tracking) {
                org.maplibre.android.maps.v_2 map = panel.map;
                // The bounds start at opposite infinities so the first region replaces them; the
                // non-empty check above guarantees that at least one region does.
                double minLat = Double.POSITIVE_INFINITY;
                double maxLat = Double.NEGATIVE_INFINITY;
                double maxLon = Double.NEGATIVE_INFINITY;
                double minLon = Double.POSITIVE_INFINITY;
                for (MapRegion mapRegion : (List<MapRegion>) list) {
                    minLon = Math.min(minLon, mapRegion.minLon);
                    minLat = Math.min(minLat, mapRegion.minLat);
                    maxLon = Math.max(maxLon, mapRegion.maxLon);
                    maxLat = Math.max(maxLat, mapRegion.maxLat);
                }
                // The centre is the midpoint of the combined box, e.g. regions spanning latitudes
                // 50 to 52 and 54 to 56 centre on latitude 53.
                LatLng latLng = new LatLng((minLat + maxLat) / 2.0, (minLon + maxLon) / 2.0);
                MapPosition mapPosition = new MapPosition(latLng, -1.0, -1.0, -1.0, null);
                map.d(mapPosition);
            }
        }
        panel.updateLocation();
        // The count comes from the posted region list and can be zero.
        Log.i("MapPip", "style ready for " + list.size() + " offline maps");
    }
}
