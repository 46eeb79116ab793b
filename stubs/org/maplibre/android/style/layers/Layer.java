package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;

import style.LayerProperty;

/**
 * Stand-in for MapLibre's Layer: a style layer known by its id, with the properties set on it.
 */
public class Layer {
    public final String id;
    public final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

    public Layer(String id) {
        this.id = id;
    }

    /** Sets properties; a later value of the same name replaces the earlier one. */
    public void b(LayerProperty... values) {
        // No main-thread check, unlike MapLibre's setProperties.
        for (LayerProperty value : values) {
            properties.put(value.name, value.value);
        }
    }
}
