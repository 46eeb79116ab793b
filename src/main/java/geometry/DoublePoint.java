/*
 * Mutable pair of public double coordinates with no behaviour of its own.
 */
package geometry;

/**
 * A MapLibre point of two doubles. Only its parcel creator, which nothing in the app uses, builds
 * one.
 */
public class DoublePoint {
    public double x;
    public double y;
}
