/*
 * Gives each weekday a distinct single bit, Sunday bit 0 through Saturday bit 6, so days can be
 * combined into a mask.
 */
package veldenia.ambi.model;

public enum TimeWeekday {
    TimeWeekdaySun(1 << 0),
    TimeWeekdayMon(1 << 1),
    TimeWeekdayTue(1 << 2),
    TimeWeekdayWed(1 << 3),
    TimeWeekdayThu(1 << 4),
    TimeWeekdayFri(1 << 5),
    TimeWeekdaySat(1 << 6);

    public int getValue() {
        return value;
    }

    private final int value;

    private TimeWeekday(int value) {
        this.value = value;
    }

    public static TimeWeekday fromValue(int value) {
        for (TimeWeekday weekday : values()) {
            if (weekday.getValue() == value) {
                return weekday;
            }
        }
        // Only exact single-bit values match; anything else, such as 3 (Sunday and Monday), falls
        // back to Sunday.
        return TimeWeekdaySun;
    }
}
