/*
 * Immutable pair of a style property's name and its untyped value.
 */
package style;

/**
 * MapLibre's PaintPropertyValue: a named style property and its value.
 */
public final class LayerProperty {
    public final String name;
    public final Object value;

    public LayerProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
