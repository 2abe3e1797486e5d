/*
 * Lists how a schedule's time is given; fromIndex maps an ordinal back and returns null when it is
 * out of range.
 */
package veldenia.ambi.model;

public enum TimeType {

    TimeTypeHourMinute,
    TimeTypeSunrise,
    TimeTypeSunset;

    static final TimeType VALUES[] = TimeType.values();

    public static TimeType fromIndex(int i) {
        if(i >= 0 && i < VALUES.length) {
            return VALUES[i];
        }
        return null;
    }
}
