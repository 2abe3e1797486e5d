package veldenia.ambi.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network's control settings hold one schedule per weekday, Monday first. */
@RunWith(RobolectricTestRunner.class)
public class DayScheduleTest {

    @Test
    public void jsonRoundTripKeepsEachDaysSchedule() {
        ControlSettings settings = new ControlSettings();
        DaySchedule monday = settings.getWeekdaySettings(TimeWeekday.TimeWeekdayMon);
        monday.setDayStart(6);
        monday.setDayEnd(30);
        monday.setNightTimeout(45);

        ControlSettings copy = ControlSettings.fromJson(settings.toJson());

        assertEquals(settings, copy);
        assertEquals(monday, copy.getWeekdays().get(0));
        assertEquals(23, copy.getWeekdays().get(0).getDayEnd());
    }

    /** What the control options page does before it stores them. */
    @Test
    public void resetSwapsAWindowThatEndsBeforeItStarts() {
        ControlSettings settings = new ControlSettings();
        DaySchedule saturday = settings.getWeekdaySettings(TimeWeekday.TimeWeekdaySat);
        saturday.setDayStart(20);
        saturday.setDayEnd(6);
        settings.resetAll();
        assertEquals(6, saturday.getDayStart());
        assertEquals(20, saturday.getDayEnd());
    }
}
