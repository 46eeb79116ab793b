package org.maplibre.android.style.layers;

/**
 * Stand-in for MapLibre's CircleLayer: a layer that draws a circle at each point of its source.
 */
public class CircleLayer extends Layer {
    /**
     * Takes no source id, unlike MapLibre's CircleLayer.
     */
    public CircleLayer(String id) {
        super(id);
    }
}
