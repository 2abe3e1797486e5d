/*
 * Lists the colour sources by ordinal; fromIndex returns the constant at an index, or null for any
 * index outside 0 to 2.
 */
package veldenia.ambi.model;

public enum FixtureColorSource {
    FixtureColorSourceTemperature,
    FixtureColorSourceRGB,
    FixtureColorSourceXYB;

    static final FixtureColorSource[] constants = values();

    public static FixtureColorSource fromIndex(int index) {
        if (index >= 0 && index < constants.length) {
            return constants[index];
        }
        return null;
    }
}
