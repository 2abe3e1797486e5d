package veldenia.ambi.gateway.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Network2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cloud requests go to the custom server that Domain's settings select (here a server of this
 * test on 127.0.0.1), and each reply is checked against the type its request expects.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConnectorRequestTest {

    private HttpServer server;
    private Domain domain;
    /** Path to method and body of the last request to it. */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    private volatile int status;
    private volatile String contentType;
    private volatile String body;
    private volatile Result result;
    private volatile Object value;

    private final ResultCallback callback = (r, v) -> {
        value = v;
        result = r;
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream stream = exchange.getRequestBody();
            for (int b; (b = stream.read()) != -1; ) {
                in.write(b);
            }
            requests.put(path, exchange.getRequestMethod() + " " + in.toString("UTF-8"));
            boolean init = path.endsWith("/init");
            byte[] bytes = (init ? "{\"firmware\":1234}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", init ? "application/json" : contentType);
            exchange.sendResponseHeaders(init ? 200 : status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        status = 200;
        contentType = "text/plain";
        body = "";
        domain = TestApp.start("http://127.0.0.1:" + server.getAddress().getPort()).getDomain();
    }

    @After
    public void tearDown() {
        TestApp.close();
        server.stop(0);
    }

    @Test
    public void appStartSendsInitToTheCustomServerAndKeepsItsReply() throws Exception {
        TestApp.await(() -> domain.getInitData() != null);
        assertNotNull(domain.getInitData());
        assertEquals(1234, domain.getInitData().getInt("firmware"));
        String init = requests.get("/api/init");
        assertTrue(init.startsWith("POST "));
        assertTrue(new JSONObject(init.substring(5)).has("locale"));
    }

    @Test
    public void replyOfAnotherTypeThanExpectedFails() throws Exception {
        body = "{\"id\":5}";
        domain.getCloudConnector().loadDiagnostic(5, callback);
        TestApp.await(() -> result != null);
        assertEquals("GET ", requests.get("/api/feedback/5"));
        assertEquals(Result.ResultFailed, result);
    }

    @Test
    public void errorStatusIsMappedToItsResult() throws Exception {
        status = 401;
        body = "no session";
        domain.getCloudConnector().checkAppVersion(callback);
        TestApp.await(() -> result != null);
        assertEquals(Result.ResultUnauthorized, result);
        assertEquals("no session", value);
    }

    @Test
    public void changingTheServerEndsTheSessionsAndKeepsTheNetworks() throws Exception {
        Network2 office = domain.createNetwork();
        office.loadFromJson(new JSONObject().put("name", "Office").put("uuid", "u-office").put("id", "n1").put("session", "s1"), false);
        domain.addNetwork(office);
        domain.setUser(domain.createUser());

        domain.getCloudConnector().setServer(2, "http://127.0.0.1:" + server.getAddress().getPort(), true);

        assertTrue(domain.getNetworks().contains(office));
        assertNull(office.getSession());
        assertNull(domain.getUser());
    }
}
