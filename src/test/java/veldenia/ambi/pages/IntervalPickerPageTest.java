package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static veldenia.ambi.TestApp.tap;

import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * The duration picker, opened from a new event's fade time: Done hands the wheels' value in
 * seconds, kept within the range, to the event; Cancel hands nothing; a picked value is offered
 * again as a recent one.
 */
@RunWith(RobolectricTestRunner.class)
public class IntervalPickerPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private Casa casa;
    private EventPage event;

    @Before
    public void openFadePicker() {
        casa = TestApp.start();
        TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_schedules);
        tap(casa, "edit");
        tap(casa, "add");
        event = (EventPage) casa.getUi().getCurrentPage();
        tap(casa, R.id.fade_picker);
    }

    /** Turns the minute and second wheels as a user's swipe does. */
    private void turn(int minutes, int seconds) {
        IntervalPickerPage page = (IntervalPickerPage) casa.getUi().getCurrentPage();
        NumberPicker minutesWheel = casa.findViewById(R.id.minute_selector);
        NumberPicker secondsWheel = casa.findViewById(R.id.seconds_selector);
        minutesWheel.setValue(minutes);
        secondsWheel.setValue(seconds);
        page.onValueChange(secondsWheel, 0, seconds);
    }

    @Test
    public void doneGivesTheWheelsInSecondsAndOffersThemAgain() {
        turn(2, 5);
        tap(casa, "done");
        assertSame(event, casa.getUi().getCurrentPage());
        assertEquals(125, event.event.getFadeTime());
        assertEquals(UiUtils.formatDuration(125, null), ((TextView) casa.findViewById(R.id.fadeTime)).getText().toString());

        tap(casa, R.id.fade_picker);
        TextView recent = casa.findViewById(R.id.interval_picker_item_label);
        assertEquals("2 " + casa.getString(R.string.time_minutesShort) + "  5 " + casa.getString(R.string.time_secondsShort), recent.getText().toString());
    }

    @Test
    public void aValueBelowTheRangeIsRaisedToItsMinimum() {
        turn(0, 0);
        tap(casa, "done");
        assertEquals(1, event.event.getFadeTime());
    }

    @Test
    public void cancelKeepsTheFadeTime() {
        int before = event.event.getFadeTime();
        turn(1, 0);
        tap(casa, "cancel");
        assertSame(event, casa.getUi().getCurrentPage());
        assertEquals(before, event.event.getFadeTime());
    }
}
