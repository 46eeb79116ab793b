package org.maplibre.android;

import android.content.Context;

/**
 * Stand-in for MapLibre's MapLibre entry point: it only keeps the application context, since the
 * stand-in map has no native library, tile cache or network to set up.
 */
public final class MapLibre {
    private static MapLibre instance;
    public final Context context;

    private MapLibre(Context context) {
        this.context = context;
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) {
            instance = new MapLibre(context.getApplicationContext());
        }
        return instance;
    }
}
