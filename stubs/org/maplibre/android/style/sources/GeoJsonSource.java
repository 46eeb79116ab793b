package org.maplibre.android.style.sources;

import android.os.Looper;

import org.maplibre.geojson.FeatureCollection;

/**
 * Stand-in for MapLibre's GeoJsonSource: a source whose features the app sets; it keeps the last
 * collection given.
 */
public class GeoJsonSource extends Source {
    public FeatureCollection features;

    public GeoJsonSource() {
    }

    /** Sources may only be made and changed on the main thread. */
    public void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("GeoJsonSource used off the main thread");
        }
    }

    public void initialize(String id, Object options) {
        this.id = id;
    }

    /** Replaces the features. */
    public void a(FeatureCollection features) {
        checkThread();
        this.features = features;
    }
}
