/*
 * Startup modes for a unit; fromIndex maps an ordinal to its constant and gives null outside 0 to
 * 2.
 */
package veldenia.ambi.model;

public enum UnitStartupMode {

    UnitStartupModeDefault,
    UnitStartupModeLast,
    UnitStartupModeCount;

    static final UnitStartupMode[] modes = UnitStartupMode.values();

    public static UnitStartupMode fromIndex(int index) {
        return index >= 0 && index < modes.length ? modes[index] : null;
    }

}
