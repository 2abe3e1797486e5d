package veldenia.ambi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DayScheduleTest {

    @Test
    public void jsonRoundTripKeepsTheScheduleAndTheDay() {
        DaySchedule schedule = new DaySchedule(TimeWeekday.TimeWeekdayMon);
        schedule.setDayStart(6);
        schedule.setDayEnd(30);
        schedule.setNightTimeout(45);

        DaySchedule copy = new DaySchedule(TimeWeekday.TimeWeekdaySun);
        copy.fromJson(schedule.toJson());

        assertEquals(schedule, copy);
        assertEquals(23, copy.getDayEnd());
        assertEquals(TimeWeekday.TimeWeekdayMon, copy.getWeekday());
    }

    @Test
    public void normalizeSwapsAWindowThatEndsBeforeItStarts() {
        DaySchedule schedule = new DaySchedule(TimeWeekday.TimeWeekdaySat);
        assertNotEquals(schedule, new DaySchedule(TimeWeekday.TimeWeekdayMon));
        schedule.setDayStart(20);
        schedule.setDayEnd(6);
        schedule.normalize();
        assertEquals(6, schedule.getDayStart());
        assertEquals(20, schedule.getDayEnd());
    }
}
