package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.view.View;
import android.widget.TextView;

import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * The start time of the demo's sunset event: the time page shows when the sun sets at the
 * network's location, in the network's time zone, and asks for a location while the network has
 * none.
 */
@RunWith(RobolectricTestRunner.class)
public class TimePageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private Casa casa;

    private String sunInfo() {
        return ((TextView) casa.findViewById(R.id.time_suninfo)).getText().toString();
    }

    /** Minutes after midnight of the clock time in the text, "5:43 PM" or "17:43". */
    private static int minutes(String text) {
        Matcher m = Pattern.compile("(\\d{1,2}):(\\d{2})\\W*(AM|PM)?").matcher(text);
        assertTrue(text, m.find());
        int hour = Integer.parseInt(m.group(1));
        if (m.group(3) != null) {
            hour = hour % 12 + ("PM".equals(m.group(3)) ? 12 : 0);
        }
        return hour * 60 + Integer.parseInt(m.group(2));
    }

    /** Starts the app and opens the time page of the demo's second event from the given row. */
    private Network2 openSecondEventTime(int row) {
        casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_schedules);
        tap(casa, demo.getEventList().get(1));
        tap(casa, row);
        return demo;
    }

    @Test
    public void showsTheSunTimesAtTheNetworkLocation() {
        // The second event starts at sunset.
        Network2 demo = openSecondEventTime(R.id.event_turns_on);
        assertTrue(casa.getUi().getCurrentPage() instanceof TimePage);

        assertEquals(casa.getString(R.string.time_suninfo_missing), sunInfo());
        assertEquals(View.GONE, casa.findViewById(R.id.delay_picker).getVisibility());
        tap(casa, R.id.sunset_option);
        assertFalse(casa.getWindow().getDecorView().findViewWithTag("done").isEnabled());

        // Tokyo, nine hours ahead of UTC all year: the sun sets between 16:25 and 19:05 local time
        // and rises between 4:25 and 6:55.
        demo.setLatitude(35.68);
        demo.setLongitude(139.69);
        demo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        tap(casa, R.id.sunset_option);
        int sunset = minutes(sunInfo());
        assertTrue(sunInfo(), sunset > 16 * 60 + 25 && sunset < 19 * 60 + 5);
        assertTrue(casa.getWindow().getDecorView().findViewWithTag("done").isEnabled());

        tap(casa, R.id.sunrise_option);
        int sunrise = minutes(sunInfo());
        assertTrue(sunInfo(), sunrise > 4 * 60 + 25 && sunrise < 6 * 60 + 55);
    }

    /** A sunset end time without a location disables done; switching to a duration enables it again. */
    @Test
    public void aDurationIsSavedAfterASunTimeWithoutLocation() {
        Network2 demo = openSecondEventTime(R.id.event_turns_off);
        tap(casa, R.id.sunset_option);
        assertFalse(casa.getWindow().getDecorView().findViewWithTag("done").isEnabled());

        tap(casa, R.id.duration_option);
        tap(casa, "done");
        tap(casa, "done");
        assertEquals(1, demo.getEventList().get(1).getDuration());
    }
}
