package org.maplibre.android.style.sources;

/**
 * Stand-in for MapLibre's Source: a style source known by its id.
 */
public class Source {
    public String id;

    public Source() {
    }

    public Source(String id) {
        this.id = id;
    }
}
