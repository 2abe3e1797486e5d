package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.regent.R;

import java.util.List;

/**
 * Feedback from More, App settings: Send posts the email and message to the server, here the
 * cloud stand-in, and the page closes once it is taken; a message starting with '#' is a
 * command and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackPageTest {
    private Casa casa;
    private FeedbackPage page;

    @Before
    public void openFeedback() {
        casa = TestApp.startWithHosts();
        TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_app_settings);
        tap(casa, R.id.setting_feedback);
        page = (FeedbackPage) casa.getUi().getCurrentPage();
    }

    @After
    public void closeApp() {
        TestApp.close();
    }

    private void write(String email, String message) {
        ((EditText) casa.findViewById(R.id.feedback_email)).setText(email);
        ((EditText) casa.findViewById(R.id.feedback_message)).setText(message);
    }

    @Test
    public void sendPostsTheFeedbackAndClosesThePage() throws Exception {
        write("user@example.org", "The hall lamp flickers");
        tap(casa, "send");
        TestApp.await(() -> casa.getUi().getCurrentPage() != page);

        List<JSONObject> received = TestApp.cloud.feedback;
        assertEquals(1, received.size());
        assertEquals("user@example.org", received.get(0).getString("email"));
        assertEquals("The hall lamp flickers", received.get(0).getString("message"));
        assertTrue(casa.getUi().getCurrentPage() instanceof SettingsPage);
    }

    @Test
    public void aCommandSwitchesLoggingAndSendsNothing() throws Exception {
        boolean logging = CasaLog.enabled;
        write("user@example.org", "  #LOG");
        tap(casa, "send");
        boolean switched = CasaLog.enabled;
        CasaLog.enabled = logging;

        assertNotEquals(logging, switched);
        // Sending would have dimmed the form at once.
        assertEquals(1f, page.getView().getAlpha(), 0f);
        assertTrue(TestApp.cloud.feedback.isEmpty());
        assertSame(page, casa.getUi().getCurrentPage());
    }
}
