/*
 * Holds one weekday's schedule: a day start and end hour and two timeout values, with JSON import
 * and export. A new instance gets built-in defaults, the setters clamp hours above 23, and
 * normalize reorders start and end. equals compares all five fields, so a schedule can be checked
 * for changes against a copy made with copyFrom.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.CasaLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DaySchedule {

    private TimeWeekday weekday = TimeWeekday.TimeWeekdaySun;
    private int dayStart;
    private int dayEnd;
    private int dayTimeout;
    private int nightTimeout;

    /**
     * Weekends (Sat, Sun) default to 9 to 16 and other days to 7 to 18, while both timeouts always
     * start at 120 and 30.
     */
    public DaySchedule(TimeWeekday weekday) {
        this.weekday = weekday;
        if (weekday == TimeWeekday.TimeWeekdaySat || weekday == TimeWeekday.TimeWeekdaySun) {
            this.dayStart = 9;
            this.dayEnd = 16;
        } else {
            this.dayStart = 7;
            this.dayEnd = 18;
        }
        this.dayTimeout = 120;
        this.nightTimeout = 30;
    }

    public int getDayEnd() {
        return this.dayEnd;
    }

    public void setDayEnd(int dayEnd) {
        // Only the upper bound is clamped, so 30 becomes 23, but a negative value is stored
        // unchanged.
        this.dayEnd = dayEnd > 23 ? 23 : dayEnd;
    }

    /**
     * Copies the hours and timeouts but not the weekday, so a schedule keeps its own day when
     * another day's settings are applied to it.
     */
    public void copyFrom(DaySchedule schedule) {
        this.dayTimeout = schedule.dayTimeout;
        this.nightTimeout = schedule.nightTimeout;
        this.dayStart = schedule.dayStart;
        this.dayEnd = schedule.dayEnd;
    }

    /**
     * A null object leaves every field as it was. A key that is missing becomes 0 through optInt,
     * and a missing weekday becomes TimeWeekday.fromValue(0).
     */
    public void fromJson(JSONObject json) {
        if (json != null) {
            this.weekday = TimeWeekday.fromValue(json.optInt("weekday"));
            this.dayStart = json.optInt("dayStart");
            this.dayEnd = json.optInt("dayEnd");
            this.dayTimeout = json.optInt("dayTimeout");
            this.nightTimeout = json.optInt("nightTimeout");
        }
    }

    public int getDayStart() {
        return this.dayStart;
    }

    public void setDayStart(int dayStart) {
        this.dayStart = dayStart > 23 ? 23 : dayStart;
    }

    public int getDayTimeout() {
        return this.dayTimeout;
    }

    public void setDayTimeout(int dayTimeout) {
        this.dayTimeout = dayTimeout;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("weekday", this.weekday.getValue());
            json.put("dayStart", this.dayStart);
            json.put("dayEnd", this.dayEnd);
            json.put("dayTimeout", this.dayTimeout);
            json.put("nightTimeout", this.nightTimeout);
        } catch (JSONException e) {
            CasaLog.error(this + " export: " + e, e);
        }
        return json;
    }

    public void setNightTimeout(int nightTimeout) {
        this.nightTimeout = nightTimeout;
    }

    public int getNightTimeout() {
        return this.nightTimeout;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DaySchedule)) {
            // For any other type, this falls back to reference equality.
            return super.equals(object);
        }
        DaySchedule other = (DaySchedule)object;
        return this.weekday == other.weekday &&
                this.dayStart == other.dayStart &&
                this.dayEnd == other.dayEnd &&
                this.dayTimeout == other.dayTimeout &&
                this.nightTimeout == other.nightTimeout;
    }

    /**
     * Swaps the hours when start is after end, so 18 and 7 become 7 and 18. Equal or already
     * ordered hours are left unchanged.
     */
    public void normalize() {
        int dayStart = this.dayStart;
        int dayEnd = this.dayEnd;

        if (dayStart > dayEnd) {
            this.dayEnd = dayStart;
            this.dayStart = dayEnd;
        }
    }

    public TimeWeekday getWeekday() {
        return weekday;
    }
}
