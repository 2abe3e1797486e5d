/*
 * Overheat status, current or past; fromOrdinal falls back to Normal for any ordinal outside 0 to
 * 2.
 */
package veldenia.ambi.model;

public enum TemperatureStatus {
    TemperatureStatusNormal,
    TemperatureStatusWasOverheated,
    TemperatureStatusIsOverheated;

    static final TemperatureStatus[] VALUES = values();

    public static TemperatureStatus fromOrdinal(int i) {
        return i >= 0 && i < VALUES.length ? VALUES[i] : TemperatureStatusNormal;
    }
}
