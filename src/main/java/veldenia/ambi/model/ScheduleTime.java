/*
 * Models when a schedule fires: a date part, either a weekday bitmask or a year, month and day,
 * and a time part, either a clock time or a minute offset from sunrise or sunset. fromJson and
 * toJson carry only the fields the chosen date and time types use, and toBits packs the same
 * choice into one int. describe and formatTime render these parts as localized text.
 * computeSunTime turns a sunrise or sunset entry into a clock time for a network's coordinates and
 * time zone.
 */
package veldenia.ambi.model;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleTime {

    /**
     * The masks are combined by OR, so each TimeWeekday value acts as a separate bit; describe
     * compares weekdays against these masks for exact equality.
     */
    private static final int WORKDAYS_MASK =
            TimeWeekday.TimeWeekdayMon.getValue() |
            TimeWeekday.TimeWeekdayTue.getValue() |
            TimeWeekday.TimeWeekdayWed.getValue() |
            TimeWeekday.TimeWeekdayThu.getValue() |
            TimeWeekday.TimeWeekdayFri.getValue();

    private static final int WEEKEND_MASK =
            TimeWeekday.TimeWeekdaySat.getValue() |
            TimeWeekday.TimeWeekdaySun.getValue();

    public static final int ALL_DAYS_MASK = WORKDAYS_MASK | WEEKEND_MASK;


    /**
     * Returns null for a null or empty object. A missing "dateType" or "timeType" becomes -1, and
     * setDateType and setTimeType ignore a null from fromIndex, so the weekdays and hour-minute
     * defaults stay. Fields the chosen types don't use stay 0, as do missing keys read with
     * optInt.
     */
    public static ScheduleTime fromJson(Casa casa, JSONObject jso) {

        if (jso == null || jso.length() == 0) {
            return null;
        }

        ScheduleTime time = new ScheduleTime(casa);

        time.setDateType(DateType.fromIndex(jso.optInt("dateType", -1)));

        switch (time.getDateType()) {
            case DateTypeWeekdays:
                time.setWeekdays(jso.optInt("weekdays"));
                break;

            case DateTypeDate:
                time.setYear(jso.optInt("year"));
                time.setMonth(jso.optInt("month"));
                time.setDay(jso.optInt("day"));
                break;
        }

        time.setTimeType(TimeType.fromIndex(jso.optInt("timeType", -1)));

        switch (time.getTimeType()) {
            case TimeTypeHourMinute:
                time.setHour(jso.optInt("hour"));
                time.setMinute(jso.optInt("minute"));
                break;

            case TimeTypeSunrise:
            case TimeTypeSunset:
                time.setOffset(jso.optInt("offset"));
                break;
        }

        return time;
    }

    public static String getWeekdayName(TimeWeekday weekday) {
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        return pickWeekdayName(weekdays, weekday);
    }

    /**
     * DateFormatSymbols arrays are indexed by the Calendar day constants, from SUNDAY as 1 to
     * SATURDAY as 7, with index 0 unused.
     */
    private static String pickWeekdayName(String[] weekdays, TimeWeekday weekday) {
        switch (weekday) {
            case TimeWeekdaySun:
                return weekdays[Calendar.SUNDAY];
            case TimeWeekdayMon:
                return weekdays[Calendar.MONDAY];
            case TimeWeekdayTue:
                return weekdays[Calendar.TUESDAY];
            case TimeWeekdayWed:
                return weekdays[Calendar.WEDNESDAY];
            case TimeWeekdayThu:
                return weekdays[Calendar.THURSDAY];
            case TimeWeekdayFri:
                return weekdays[Calendar.FRIDAY];
            case TimeWeekdaySat:
                return weekdays[Calendar.SATURDAY];
            default:
                return "??";
        }
    }

    /**
     * bits[0] collects the packed value and bits[1] is the next free bit position, so fields land
     * from the least significant bit upward in call order. A value above the field's maximum is
     * clamped: 40 in 5 bits becomes 31. A negative value is instead cut to its low bits: -1 in 5
     * bits becomes 31.
     */
    private static void packBits(int []bits, int val, int bitCount) {
        int max = (1 << bitCount) - 1;
        if (val > max) {
            val = max;
        }

        bits[0] |= (val & max) << bits[1];
        bits[1] += bitCount;
    }

    public static String getShortWeekdayName(TimeWeekday weekday) {
        String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        String result = pickWeekdayName(weekdays, weekday);
        // Cuts the locale's short name to two characters, so "Mon" becomes "Mo".
        if (result.length() > 2) {
            result = result.substring(0, 2);
        }
        return result;
    }

    private final Casa casa;

    private DateType dateType = DateType.DateTypeWeekdays;
    private TimeType timeType = TimeType.TimeTypeHourMinute;

    private int weekdays;

    private int year, month, day;
    private int hour, minute;
    private int offset; // in minutes

    public ScheduleTime(Casa casa) {
        this.casa = casa;
    }

    public ScheduleTime copy() {
        ScheduleTime copy = new ScheduleTime(casa);

        copy.dateType = this.dateType;
        copy.weekdays = this.weekdays;

        copy.year = this.year;
        copy.month = this.month;
        copy.day = this.day;

        copy.timeType = this.timeType;

        copy.hour = this.hour;
        copy.minute = this.minute;

        copy.offset = this.offset;

        return copy;
    }

    /**
     * Rejects a result outside one day instead of wrapping. 10:30 plus 45 gives 675 minutes, which
     * is 11:15, but 23:50 plus 15 gives 1445, which is at least 1440, so the time stays unchanged.
     */
    public void addMinutes(int minsToAdd) {
        int minutes = this.hour * 60 + this.minute + minsToAdd;
        if (minutes < 0 || minutes >= 24 * 60) {
            return;
        }

        this.hour = minutes / 60;
        this.minute = minutes % 60;
    }

    // Sets hour and minute to the local sunrise or sunset time of this date at the network's location;
    // falls back to 00:00 when the sun does not rise or set on that day.
    public void computeSunTime(Network2 network) {
        if (network == null) {
            return;
        }

        boolean sunrise = getTimeType() == TimeType.TimeTypeSunrise;

        // Converts longitude from degrees to hours at 15 degrees per hour.
        double lngHour = network.getLongitude() / 15.0;

        // Gives the day of the year using int arithmetic. For 1 March 2023, 3*275/9 is 91,
        // (3+9)/12 is 1 and the year term (3+2)/3+1 is 2, so 91 - 2 + 1 - 30 = 60.
        double t = (getMonth() * 275 / 9) -
                ((getMonth() + 9) / 12) * (((getYear() - 4 * (getYear() / 4) + 2) / 3) + 1) +
                getDay() - 30;

        // Adds an approximate event time in days: 6 h for a rising or 18 h for a setting, shifted
        // by the longitude in hours.
        t += (( sunrise ? 6 : 18 ) - (double)lngHour) / 24;

        // This is the sun's mean anomaly in degrees; the next step adds the equation of centre and
        // 282.634 to get the sun's true longitude, then reduces it below 360.
        double sunriseCentralAngle = 0.9856 * t - 3.289;
        sunriseCentralAngle += 1.916 * Math.sin(Math.toRadians(sunriseCentralAngle)) +
                0.020 * Math.sin(2 * Math.toRadians(sunriseCentralAngle)) + 282.634;
        sunriseCentralAngle %= 360;

        // Gets the right ascension from the true longitude. atan only returns -90 to 90 degrees,
        // so the next step moves the result into the longitude's 90-degree quadrant before
        // converting degrees to hours.
        double R = 0.91764 * Math.tan(Math.toRadians(sunriseCentralAngle));
        double RA = Math.atan(R);
        RA = Math.toDegrees(RA) % 360;

        RA += ( Math.floor(sunriseCentralAngle / 90.0) * 90.0 ) - ( Math.floor(RA / 90) * 90 );
        RA /= 15.0;

        // Computes the sine and cosine of the sun's declination from the true longitude.
        double sinDec = 0.39782 * Math.sin(Math.toRadians(sunriseCentralAngle));
        double cosDec = Math.cos(Math.asin(sinDec));

        // Gives the cosine of the local hour angle at which the sun reaches a zenith of 90.833
        // degrees at the network's latitude.
        double cosH = ( Math.cos(Math.toRadians(90.833)) - sinDec * Math.sin(Math.toRadians((double)network.getLatitude())) ) / (cosDec * Math.cos(Math.toRadians((double)network.getLatitude())));

        // A magnitude above 1 has no arccosine. Switching to the hour-minute type here also makes
        // toJson and toBits store 00:00 instead of the offset.
        if (Math.abs(cosH) > 1) {
            setTimeType(TimeType.TimeTypeHourMinute);
            setHour(0);
            setMinute(0);
            return;
        }

        double H = Math.toDegrees(Math.acos(cosH));
        // Converts the hour angle to hours, using 360 - H for a rising and 360 + H for a setting.
        H = ( sunrise ? 360 - H : 360 + H ) / 15.0;

        double T = H + RA - (0.06571 * t) - 6.622;
        // Java's % keeps the dividend's sign, so UT can be negative here; it is corrected after
        // the zone offset is added.
        double UT = ( T - lngHour ) % 24.0;

        Calendar cal = Calendar.getInstance();

        if (network.getTimeZone() != null) {
            cal.setTimeZone(network.getTimeZone());
        }

        // Calendar months are 0-based, hence month - 1; setting this date means the zone offset,
        // including any daylight saving, is taken for that day.
        cal.set(getYear(), getMonth() - 1, getDay());

        // Converts milliseconds to minutes: a zone two hours ahead of UTC gives 120, which adds
        // 2.0 to UT.
        long minutesDiffUTC = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 60 / 1000;
        double localT = UT + ((double)minutesDiffUTC / 60.0);

        if (localT < 0) {
            localT += 24;
        } else if (localT >= 24) {
            localT -= 24;
        }

        // Splits fractional hours into hour and minute, truncating seconds: 6.75 gives 06:45.
        setHour((int)Math.floor(localT));
        setMinute((int)Math.floor((localT - Math.floor(localT)) * 60.0));
    }

    /**
     * A null argument, which TimeType.fromIndex returns for an unknown index, leaves the current
     * type unchanged.
     */
    public void setTimeType(TimeType timeType) {
        if (timeType != null) {
            this.timeType = timeType;
        }
    }

    public void setDateType(DateType dateType) {
        if (dateType != null) {
            this.dateType = dateType;
        }
    }

    /**
     * A weekday schedule reads as a fixed phrase when the mask equals none, all, work days or
     * weekend, and otherwise as a comma-separated list of two-letter names. A date schedule uses
     * the locale's short date format.
     */
    public String describe() {

        switch (dateType) {
            case DateTypeWeekdays:
                if (weekdays == 0) {
                    return UiUtils.getString(casa, R.string.time_onNoDay);
                } else if (weekdays == ALL_DAYS_MASK) {
                    return UiUtils.getString(casa, R.string.time_onAllDays);
                } else if (weekdays == WORKDAYS_MASK) {
                    return UiUtils.getString(casa, R.string.time_onWorkDays);
                } else if (weekdays == WEEKEND_MASK) {
                    return UiUtils.getString(casa, R.string.time_onWeekend);
                }

                // When the locale's week starts on Monday, the loop starts at the second declared
                // weekday and puts the first declared one last; otherwise it follows declaration
                // order.
                int weedStart = Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY ? 1 : 0;

                StringBuilder sb = new StringBuilder();
                TimeWeekday allWeekdays[] = TimeWeekday.values();

                for (int i = 0; i < allWeekdays.length; ++i) {
                    TimeWeekday wd;
                    if (i + weedStart < allWeekdays.length) {
                        wd = allWeekdays[i + weedStart];
                    } else {
                        wd = allWeekdays[0];
                    }

                    if ((wd.getValue() & this.weekdays) != 0) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }

                        sb.append(getShortWeekdayName(wd));
                    }
                }

                return sb.toString();

            case DateTypeDate:
                Calendar calendar = Calendar.getInstance();

                // With year 0, the calendar keeps the current year and each year letter in the
                // localized pattern becomes the literal '-': a pattern "M/d/yy" prints 1 March as
                // "3/1/--".
                if (year == 0) {
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);

                    SimpleDateFormat format = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
                    CasaLog.info("date format: " + format.toLocalizedPattern());
                    format.applyPattern(format.toLocalizedPattern().replace("y", "-"));
                    return format.format(calendar.getTime());
                }

                calendar.set(year, month - 1, day);

                return DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.getTime());
        }

        return "";
    }

    public void removeWeekdays(int weekdays) {
        this.weekdays &= ~weekdays;
    }

    public DateType getDateType() {
        return dateType;
    }

    public void addWeekdays(int weekdays) {
        this.weekdays |= weekdays;
    }

    public int getDay() {
        return day;
    }

    /**
     * True if any of the given bits is set, not only when all of them are.
     */
    public boolean hasWeekdays(int weekdays) {
        return (weekdays & this.weekdays) != 0;
    }

    /**
     * Enums are stored by ordinal, so reordering DateType or TimeType changes what saved data
     * means; only the fields of the chosen types are written, matching fromJson.
     */
    public JSONObject toJson() {
        JSONObject out = new JSONObject();

        try {
            out.put("dateType", dateType.ordinal());
            out.put("timeType", timeType.ordinal());

            switch (dateType) {
                case DateTypeWeekdays:
                    out.put("weekdays", weekdays);
                    break;

                case DateTypeDate:
                    out.put("year", year);
                    out.put("month", month);
                    out.put("day", day);
                    break;
            }

            switch (timeType) {
                case TimeTypeHourMinute:
                    out.put("hour", hour);
                    out.put("minute", minute);
                    break;

                case TimeTypeSunrise:
                case TimeTypeSunset:
                    out.put("offset", offset);
                    break;
            }
        } catch (JSONException e) {
            CasaLog.error(this + " export " + e, e);
        }

        return out;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Compares every field, including ones the chosen types don't use, so two date schedules that
     * differ only in leftover weekdays are unequal; hashCode hashes the same fields.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ScheduleTime &&
                dateType == ((ScheduleTime) o).dateType &&
                timeType == ((ScheduleTime) o).timeType &&

                year == ((ScheduleTime) o).year &&
                month == ((ScheduleTime) o).month &&
                day == ((ScheduleTime) o).day &&

                weekdays == ((ScheduleTime) o).weekdays &&

                hour == ((ScheduleTime) o).hour &&
                minute == ((ScheduleTime) o).minute &&
                offset == ((ScheduleTime) o).offset;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new int[]{dateType.ordinal(), timeType.ordinal(), year, month, day,
                weekdays, hour, minute, offset});
    }

    /**
     * Packs from the least significant bit: 2 bits of date type, then either 8 bits of year minus
     * 2000, 4 of month and 5 of day, or 17 bits of weekdays. Then come 2 bits of time type, then
     * either 5 bits of hour and 6 of minute, or a 1-bit sign and 10 bits of offset. Each date
     * branch takes 19 bits and each time branch 13, so all 32 bits are used and the last field
     * reaches the int's sign bit.
     */
    public int toBits() {
        int[] bits = new int[]{0, 0};

        packBits(bits, this.dateType.ordinal(), 2);

        if (this.dateType == DateType.DateTypeDate) {
            if (this.year == 0) {
                // 0 means any year.
                packBits(bits, 0, 8);
            } else {
                // For example, 2024 stores 24; years after 2255 are clamped to 255.
                packBits(bits, this.year - 2000, 8);
            }

            packBits(bits, this.month, 4);
            packBits(bits, this.day, 5);

        } else {

            packBits(bits, this.weekdays, 17);
        }

        packBits(bits, this.timeType.ordinal(), 2);

        if (this.timeType == TimeType.TimeTypeHourMinute) {
            packBits(bits, this.hour, 5);
            packBits(bits, this.minute, 6);

        } else {
            // Stores sign and magnitude: -90 stores sign 1 and 90, and magnitudes above 1023
            // minutes are clamped.
            if (this.offset < 0) {
                packBits(bits, 1, 1);
                packBits(bits, -this.offset, 10);
            } else {
                packBits(bits, 0, 1);
                packBits(bits, this.offset, 10);
            }
        }

        return bits[0];
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getHour() {
        return hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getMinute() {
        return minute;

    }
    public void setMonth(int month) {
        this.month = month;
    }

    public int getMonth() {
        return month;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset2() {
        return offset;
    }

    public void setWeekdays(int weekdays) {
        this.weekdays = weekdays;
    }

    /**
     * A clock time uses the locale's short time format. Sunrise and sunset show an arrow, a sign
     * and the offset as hours:minutes, so -90 gives "↑-1:30".
     */
    public String formatTime() {
        switch (timeType) {
            case TimeTypeHourMinute:
                java.util.Calendar cal = Calendar.getInstance();
                cal.set(year, month - 1, day, hour, minute);
                return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());

            case TimeTypeSunrise:
                return String.format(Locale.US, "↑%s%d:%02d", offset >= 0 ? "+" : "-", Math.abs(offset)/60, Math.abs(offset)%60);

            case TimeTypeSunset:
                return String.format(Locale.US, "↓%s%d:%02d", offset >= 0 ? "+" : "-", Math.abs(offset)/60, Math.abs(offset)%60);
        }

        return "";
    }

    public void setYear(int year) {
        this.year = year;
    }

    public TimeType getTimeType() {
        return timeType;
    }

    public int getYear() {
        return year;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Time(dt=%d, tt=%d, y=%d, m=%d, d=%d, wd=%d, h=%d, m=%d, o=%d)", dateType.ordinal(), timeType.ordinal(), year, month, day, weekdays, hour, minute, offset);
    }
}
