package geometry;

/**
 * A MapLibre point of two doubles, as R8 moved it into the app. Only its parcel creator, which
 * nothing in the app uses, builds one.
 */
public class DoublePoint {
    public double x;
    public double y;
}
