/*
 * STAND-IN for a Hue bridge, not the bridge's code: an HTTP server on 127.0.0.1 that answers what
 * the app's gateway/hue sends, from the lights it holds in memory. POST /api refuses with error
 * 101 until the link button is pressed, then hands out a username; GET /api/<user> (config and
 * lights) and GET /api/<user>/lights list the lights; PUT /api/<user>/lights/<n>/state stores the
 * state received; POST /api/<user>/lights (search for new lights) is acknowledged: every light
 * it holds is already listed.
 */
package standin.hue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class HueBridge {

    private final HttpServer server;
    private final String mac;
    /** Light id ("1", "2" ...) to {name, type, state}. */
    private final JSONObject lights = new JSONObject();
    private final Set<String> users = new HashSet<>();
    private boolean linkButton;

    /** Starts the bridge on a free port of 127.0.0.1; mac is 12 hex digits without colons. */
    public HueBridge(String mac) throws IOException {
        this.mac = mac;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", this::handle);
        server.start();
    }

    /** The base URL the app keeps for a bridge (ending in "/"). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The entry HueConnector.restoreGateways reads: this bridge, unpaired (status 2), so the
     * scanner page offers it for pairing.
     */
    public JSONObject savedEntry() throws JSONException {
        JSONObject gateway = new JSONObject().put("mac", mac).put("baseURL", url()).put("status", 2);
        return new JSONObject().put("hueGateways", new JSONArray().put(gateway));
    }

    /** A light joins the bridge, switched off and reachable. */
    public synchronized void addLight(String name, String type) throws JSONException {
        JSONObject state = new JSONObject().put("on", false).put("bri", 254).put("ct", 366)
                .put("colormode", "ct").put("reachable", true);
        lights.put(Integer.toString(lights.length() + 1), new JSONObject().put("name", name).put("type", type).put("state", state));
    }

    public synchronized void pressLinkButton() {
        linkButton = true;
    }

    /** The state the bridge holds for light id. */
    public synchronized JSONObject state(int id) {
        return lights.optJSONObject(Integer.toString(id)).optJSONObject("state");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] in = exchange.getRequestBody().readAllBytes();
        String reply;
        try {
            JSONObject body = in.length > 0 ? new JSONObject(new String(in, StandardCharsets.UTF_8)) : new JSONObject();
            synchronized (this) {
                reply = answer(method, path, body).toString();
            }
        } catch (JSONException e) {
            reply = error(2, "/", "body contains invalid json").toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** path is ["", "api", user, "lights", id, "state"], as far as the request goes. */
    private Object answer(String method, String[] path, JSONObject body) throws JSONException {
        if (path.length == 2 && method.equals("POST")) {
            if (!linkButton) {
                return error(101, "", "link button not pressed");
            }
            String user = UUID.randomUUID().toString().replace("-", "");
            users.add(user);
            return new JSONArray().put(new JSONObject().put("success", new JSONObject().put("username", user)));
        }
        if (path.length < 3 || !users.contains(path[2])) {
            return error(1, "/", "unauthorized user");
        }
        if (path.length == 3 && method.equals("GET")) {
            JSONObject config = new JSONObject().put("mac", mac).put("apiversion", "1.16.0");
            return new JSONObject().put("config", config).put("lights", lights);
        }
        if (path.length == 4 && path[3].equals("lights") && method.equals("GET")) {
            return lights;
        }
        if (path.length == 4 && path[3].equals("lights") && method.equals("POST")) {
            return new JSONArray().put(new JSONObject().put("success", new JSONObject().put("/lights", "Searching for new devices")));
        }
        if (path.length == 6 && path[3].equals("lights") && path[5].equals("state") && method.equals("PUT")) {
            JSONObject light = lights.optJSONObject(path[4]);
            if (light == null) {
                return error(3, "/lights/" + path[4], "resource, /lights/" + path[4] + ", not available");
            }
            JSONArray done = new JSONArray();
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                light.getJSONObject("state").put(key, body.get(key));
                done.put(new JSONObject().put("success", new JSONObject().put("/lights/" + path[4] + "/state/" + key, body.get(key))));
            }
            return done;
        }
        return error(4, String.join("/", path), "method, " + method + ", not available for resource");
    }

    private static JSONArray error(int type, String address, String description) {
        JSONObject error = new JSONObject(Map.of("type", type, "address", address, "description", description));
        return new JSONArray().put(new JSONObject(Map.of("error", error)));
    }
}
