package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feedback from More, App settings: Send posts the email and message to the server, which is
 * one started here, and the page closes once it is taken; a message starting with '#' is a
 * command and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackPageTest {
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Casa casa;
    private FeedbackPage page;

    @Before
    public void openFeedback() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/feedback", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                received.add(new JSONObject(body.toString(StandardCharsets.UTF_8.name())));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();

        casa = TestApp.start("http://127.0.0.1:" + server.getAddress().getPort());
        TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_app_settings);
        tap(casa, R.id.setting_feedback);
        page = (FeedbackPage) casa.getUi().getCurrentPage();
    }

    @After
    public void stopServer() {
        TestApp.close();
        server.stop(0);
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
        assertTrue(received.isEmpty());
        assertSame(page, casa.getUi().getCurrentPage());
    }
}
