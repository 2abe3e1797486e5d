/*
 * Enum of daylight modes; fromIndex maps an ordinal to its constant, and any out-of-range index to
 * DaylightModeNone.
 */
package veldenia.ambi.model;

public enum DaylightMode {
    DaylightModeNone,
    DaylightModeOpenLoop,
    DaylightModeClosedLoop,
    DaylightModeBasic,
    DaylightModePassThrough;

    private static final DaylightMode[] VALUES = values();

    public static DaylightMode fromIndex(int index) {
        return ((0 <= index) && (index < VALUES.length)) ? VALUES[index] : DaylightModeNone;
    }
}
