/*
 * Static holder of one shared int array of fifty attribute ids; the array is mutable, so any write
 * is seen by every reader.
 */
package app.maps;

/**
 * MapLibre's R.styleable.maplibre_MapView. The map view here declares no attributes of its own,
 * so every index of the array reads as unset and each option takes the default given with it.
 */
public final class MapStyleable {
    public static final int[] mapViewAttrs = new int[50];
}
