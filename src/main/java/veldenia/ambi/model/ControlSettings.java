/*
 * Holds control settings: on/off flags, several integer durations, a manual-control behaviour and
 * one DaySchedule per weekday, created in Monday-to-Sunday list order. fromJson starts from the
 * constructor defaults and overwrites only the keys present. toJson writes every field back under
 * the same keys. copy duplicates all fields, including each schedule through copyFrom. equals
 * compares every field and the schedules.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlSettings {

    /**
     * These initial values are the defaults that fromJson keeps for any absent key.
     */
    private boolean useLastLevels = true;
    private boolean enabled = false;
    private int fadeout = 10;
    private int startupDuration = 100;

    private boolean activateTimersAfterStartup;
    private int tapDuration = 100;
    private int dimDuration = 500;
    /**
     * Also the value that replaces ManualControlBehaviourDefault when settings are read from JSON.
     */
    private ManualControlBehaviour behaviour = ManualControlBehaviour.ManualControlBehaviourTimeoutAlways;
    /**
     * The constructor fills exactly seven entries, Monday first; fromJson, copy and toJson all
     * pair days by this index order.
     */
    private final List<DaySchedule> weekdays = new ArrayList<>();

    public ControlSettings() {
        weekdays.add(new DaySchedule(TimeWeekday.TimeWeekdayMon));
        weekdays.add(new DaySchedule(TimeWeekday.TimeWeekdayTue));
        weekdays.add(new DaySchedule(TimeWeekday.TimeWeekdayWed));
        weekdays.add(new DaySchedule(TimeWeekday.TimeWeekdayThu));
        weekdays.add(new DaySchedule(TimeWeekday.TimeWeekdayFri));
        weekdays.add(new DaySchedule(TimeWeekday.TimeWeekdaySat));
        weekdays.add(new DaySchedule(TimeWeekday.TimeWeekdaySun));
    }

    public static ControlSettings fromJson(JSONObject obj) {
        // A null object gives null rather than a default instance, so callers must check the
        // result.
        if (obj == null) {
            return null;
        }
        ControlSettings instance = new ControlSettings();
        instance.useLastLevels = obj.optBoolean("useLastLevels", instance.useLastLevels);
        instance.startupDuration = obj.optInt("startupDuration", instance.startupDuration);
        instance.tapDuration = obj.optInt("tapDuration", instance.tapDuration);
        instance.dimDuration = obj.optInt("dimDuration", instance.dimDuration);
        // A missing key reads as index 0; toJson writes the ordinal, which comes back through
        // fromIndex here.
        instance.behaviour = ManualControlBehaviour.fromIndex(obj.optInt("behaviour"));
        // ManualControlBehaviourDefault is never kept and becomes
        // ManualControlBehaviourTimeoutAlways.
        if (instance.behaviour == ManualControlBehaviour.ManualControlBehaviourDefault) {
            instance.behaviour = ManualControlBehaviour.ManualControlBehaviourTimeoutAlways;
        }
        instance.enabled = obj.optBoolean("enabled", instance.enabled);
        instance.activateTimersAfterStartup = obj.optBoolean("activateTimersAfterStartup", instance.activateTimersAfterStartup);
        instance.fadeout = obj.optInt("fadeout", instance.fadeout);
        JSONArray weekdayObjs = obj.optJSONArray("weekdays");
        // Arrays shorter than seven are ignored as a whole, leaving every day as constructed. With
        // seven or more entries, entry 0 goes to Monday and entry 6 to Sunday, and any further
        // entries are skipped.
        if (weekdayObjs != null && weekdayObjs.length() >= 7) {
            int i = 0;
            for (DaySchedule schedule : instance.weekdays) {
                if (i < weekdayObjs.length()) {
                    schedule.fromJson(weekdayObjs.optJSONObject(i));
                    ++i;
                }
            }
        }
        return instance;
    }

    /**
     * Linear search by weekday; returns null when no schedule matches.
     */
    public DaySchedule getWeekdaySettings(TimeWeekday timeWeekday) {
        for (DaySchedule schedule : this.weekdays) {
            if (schedule.getWeekday() == timeWeekday) {
                return schedule;
            }
        }
        return null;
    }

    public void setDimDuration(int dimDuration) {
        this.dimDuration = dimDuration;
    }

    /**
     * Null is ignored, so the current behaviour stays.
     */
    public void setBehaviour(ManualControlBehaviour behavior) {
        if (behavior != null) {
            this.behaviour = behavior;
        }
    }

    /**
     * Overwrites all seven schedules from one source, including the source itself if it belongs to
     * this list.
     */
    public void applyToAllDays(DaySchedule source) {
        for (DaySchedule schedule : this.weekdays) {
            schedule.copyFrom(source);
        }
    }

    public void setActivateTimersAfterStartup(boolean activate) {
        activateTimersAfterStartup = activate;
    }

    public boolean getActivateTimersAfterStartup() {
        return this.activateTimersAfterStartup;
    }

    public void setFadeout(int fadeout) {
        this.fadeout = fadeout;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    /**
     * Starts from a fresh instance so the copy has its own seven DaySchedule objects, then fills
     * them index by index; this works because both lists were built in the same Monday-first
     * order.
     */
    public ControlSettings copy() {
        ControlSettings copy = new ControlSettings();
        copy.useLastLevels = this.useLastLevels;
        copy.startupDuration = this.startupDuration;
        copy.tapDuration = this.tapDuration;
        copy.dimDuration = this.dimDuration;
        copy.behaviour = this.behaviour;
        copy.enabled = this.enabled;
        copy.activateTimersAfterStartup = this.activateTimersAfterStartup;
        copy.fadeout = this.fadeout;
        int i = 0;
        for (DaySchedule schedule : copy.weekdays) {
            schedule.copyFrom(this.weekdays.get(i));
            ++i;
        }
        return copy;
    }

    public void setStartupDuration(int duration) {
        this.startupDuration = duration;
    }

    public void setUseLastLevels(boolean use) {
        this.useLastLevels = use;
    }

    public int getDimDuration() {
        return this.dimDuration;
    }

    public void setTapDuration(int duration) {
        this.tapDuration = duration;
    }

    /**
     * On a JSONException the error is logged and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("useLastLevels", this.useLastLevels);
            obj.put("enabled", this.enabled);
            obj.put("activateTimersAfterStartup", this.activateTimersAfterStartup);
            obj.put("startupDuration", this.startupDuration);
            obj.put("tapDuration", this.tapDuration);
            obj.put("dimDuration", this.dimDuration);
            // Stored as the enum ordinal, so reordering ManualControlBehaviour changes what saved
            // numbers mean.
            obj.put("behaviour", this.behaviour.ordinal());
            obj.put("fadeout", this.fadeout);
            JSONArray array = new JSONArray();
            for (DaySchedule schedule : this.weekdays) {
                array.put(schedule.toJson());
            }
            obj.put("weekdays", array);
        } catch (JSONException e) {
            CasaLog.error(this + " export: " + e, e);
        }
        return obj;
    }

    @Override
    public boolean equals(Object other) {
        // Two instances are equal when every scalar field matches and UiUtils.listsEqual accepts
        // both weekday lists. Any other argument, including null, falls to Object.equals and so
        // compares unequal.
        if (other instanceof ControlSettings) {
            ControlSettings that = (ControlSettings) other;
            return this.useLastLevels == that.useLastLevels &&
                this.startupDuration == that.startupDuration &&
                this.tapDuration == that.tapDuration &&
                this.dimDuration == that.dimDuration &&
                this.behaviour == that.behaviour &&
                this.enabled == that.enabled &&
                this.activateTimersAfterStartup == that.activateTimersAfterStartup &&
                this.fadeout == that.fadeout && UiUtils.listsEqual(this.weekdays, that.weekdays, true);
        }
        return super.equals(other);
    }

    public ManualControlBehaviour getBehaviour() {
        return this.behaviour;
    }

    public int getFadeout() {
        return this.fadeout;
    }

    /**
     * Normalizes each day schedule; the scalar settings are left unchanged.
     */
    public void resetAll() {
        for (DaySchedule schedule : this.weekdays) {
            schedule.normalize();
        }
    }

    public int getStartupDuration() {
        return this.startupDuration;
    }

    public int getTapDuration() {
        return this.tapDuration;
    }

    public boolean getUseLastLevels() {
        return this.useLastLevels;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this object.
     */
    public List<DaySchedule> getWeekdays() {
        return this.weekdays;
    }
}
