package veldenia.ambi.gateway.hue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A paired bridge (here a server of this test on 127.0.0.1) is polled for its lights: each light
 * becomes a unit of the network, and bridges from API 1.3 on are then asked for the lights only.
 */
@RunWith(RobolectricTestRunner.class)
public class HueGatewayTest {

    private static final String LIGHTS = "{\"3\":{\"name\":\"Desk\",\"type\":\"Extended color light\","
            + "\"state\":{\"on\":true,\"bri\":200,\"colormode\":\"ct\",\"ct\":300,\"reachable\":true}}}";
    private HttpServer bridge;
    private final List<String> paths = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        TestApp.close();
        bridge.stop(0);
    }

    @Test
    public void lightsOfThePairedBridgeBecomeUnits() throws Exception {
        bridge = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bridge.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            String body = path.endsWith("/lights") ? LIGHTS : "{\"config\":{\"apiversion\":\"1.16.0\"},\"lights\":" + LIGHTS + "}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        bridge.start();
        Casa casa = TestApp.start();
        Domain domain = casa.getDomain();
        Network2 network = domain.createNetwork();
        domain.addNetwork(network);
        HueGateway gateway = new HueGateway(casa.getHueConnector(), "001788aabbcc", "http://127.0.0.1:" + bridge.getAddress().getPort() + "/");
        gateway.pairNetwork(network, "user1");

        gateway.connect();
        TestApp.await(() -> !gateway.fetchInFlight);
        Unit unit = network.findUnitById(1003);
        assertEquals("Desk", unit.name());
        assertEquals(3, unit.getHueId());

        gateway.fetchState();
        TestApp.await(() -> !gateway.fetchInFlight);
        assertEquals("/api/user1/lights", paths.get(1));
        assertEquals(1, network.getUnits().size());
        assertTrue(unit.isOnline());
    }
}
