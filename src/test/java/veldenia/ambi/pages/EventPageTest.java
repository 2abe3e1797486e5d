package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneEvent;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * Scheduled scene events, set up from More, Schedules: a new event gets the scene picked for it
 * and joins the network on Done; edits reach an existing event only on Done.
 */
@RunWith(RobolectricTestRunner.class)
public class EventPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private Casa casa;
    private Network2 demo;

    @Before
    public void openSchedules() {
        casa = TestApp.start();
        demo = TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_schedules);
    }

    private EventPage addEvent() {
        tap(casa, "edit");
        tap(casa, "add");
        return (EventPage) casa.getUi().getCurrentPage();
    }

    @Test
    public void aNewEventGetsThePickedSceneAndJoinsTheNetworkOnDone() {
        int before = demo.getSchedules().size();
        Scene2 evening = demo.findSceneById(2);
        EventPage page = addEvent();

        tap(casa, R.id.event_page_add_scene);
        tap(casa, evening);
        tap(casa, "done");
        assertSame(page, casa.getUi().getCurrentPage());
        tap(casa, "done");

        assertEquals(before + 1, demo.getSchedules().size());
        SceneEvent added = demo.getSchedules().get(before);
        assertSame(evening, added.getTargetList().get(0).getScene());
        // A new event runs from 9:00 to 21:00.
        assertEquals(9, added.getStartTime().getHour());
        assertEquals(21, added.getEndTime().getHour());
    }

    @Test
    public void anAfterEndTimeIsKeptAsADuration() {
        EventPage page = addEvent();

        tap(casa, R.id.event_turns_off);
        tap(casa, R.id.duration_option);
        ((NumberPicker) casa.findViewById(R.id.hour_selector)).setValue(1);
        ((NumberPicker) casa.findViewById(R.id.minute_selector)).setValue(30);
        tap(casa, "done");

        assertNull(page.event.getEndTime());
        assertEquals(90, page.event.getDuration());
        assertEquals(page.describeTime(null, true), ((TextView) casa.findViewById(R.id.event_turns_off_subtitle)).getText().toString());
    }

    @Test
    public void editsReachAnEventOnlyOnDone() {
        SceneEvent morning = demo.findEventById(1);
        assertTrue(morning.isEnabled());
        tap(casa, morning);
        tap(casa, R.id.event_enabled);
        tap(casa, "cancel");
        assertTrue(morning.isEnabled());

        tap(casa, morning);
        tap(casa, R.id.event_enabled);
        tap(casa, "done");
        assertFalse(morning.isEnabled());
    }
}
