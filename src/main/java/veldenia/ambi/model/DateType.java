/*
 * Enum of date types; fromIndex looks a constant up by ordinal and gives null outside the range.
 */
package veldenia.ambi.model;

public enum DateType {
    DateTypeWeekdays, DateTypeDate, DateTypeAfter;

    static final DateType[] VALUES = values();

    public static DateType fromIndex(int index) {
        return (0 <= index) && (index < VALUES.length) ? VALUES[index] : null;
    }
}
