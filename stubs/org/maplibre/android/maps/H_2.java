package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

/**
 * Stand-in for MapLibre's Style: the style JSON with its sources and layers, plus
 * those added at run time, kept as state in drawing order.
 */
public final class H_2 {
    public final String json;
    public final LinkedHashMap<String, Source> sources = new LinkedHashMap<>();
    public final ArrayList<Layer> layers = new ArrayList<>();

    public H_2(String json) {
        this.json = json;
        try {
            JSONObject style = new JSONObject(json);
            JSONObject styleSources = style.optJSONObject("sources");
            if (styleSources != null) {
                for (Iterator<String> it = styleSources.keys(); it.hasNext(); ) {
                    String id = it.next();
                    sources.put(id, new Source(id));
                }
            }
            JSONArray styleLayers = style.optJSONArray("layers");
            if (styleLayers != null) {
                for (int i = 0; i < styleLayers.length(); i++) {
                    layers.add(new Layer(styleLayers.getJSONObject(i).getString("id")));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid style JSON", e);
        }
    }

    /** Adds a layer on top of the others. */
    public void a(Layer layer) {
        // Appends even a duplicate id, where MapLibre throws CannotAddLayerException.
        layers.add(layer);
    }

    /** Adds a source. */
    public void b(Source source) {
        // A duplicate id replaces the old source, where MapLibre throws CannotAddSourceException.
        sources.put(source.id, source);
    }

    /** The user-location source, or null before it is added. */
    public Source d() {
        return sources.get("user-location");
    }
}
