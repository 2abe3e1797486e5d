/*
 * Shape of a curve; fromOrdinal turns any out-of-range stored ordinal into Polyline.
 */
package veldenia.ambi.model;

public enum GraphType {
    GraphTypePolyline,
    GraphTypeSteps;

    static final GraphType[] VALUES = values();

    public static GraphType fromOrdinal(int n) {
        return (n >= 0 && n < VALUES.length) ? VALUES[n] : GraphTypePolyline;
    }
}
