/*
 * STAND-IN, not the real service: the cloud server the app talks to, run on 127.0.0.1. One port
 * serves the REST API under /api/ (JDK HTTP server) and the telegram stream under /bridge/
 * (Bridge, a Java-WebSocket server); a connection goes to one or the other by the path of its
 * first request line. It keeps in memory what the app sends (accounts, sites, networks, images,
 * feedback, crash reports) and answers from that; its fixture records are the app's own
 * res/raw/demo_device*.json. Routes, headers and bodies are the ones gateway/cloud sends and reads:
 * X-Veldenia-User carries an account session, X-Veldenia-Session a network session,
 * X-Veldenia-Token the settings' admin session. Only 200 and 204 are success; JSON replies carry
 * Content-Type application/json, an empty 204 none. Roles are AccessRole ordinals.
 */
package standin.cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.lamp.ExtendedFirmware;
import standin.lamp.Lamp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CloudServer {

    static final int USER = 1, MANAGER = 2, ADMIN = 3;

    /** Feedback bodies in the order they arrived; GET feedback/N reads the diagnostics of the Nth. */
    public final List<JSONObject> feedback = new CopyOnWriteArrayList<>();
    /** Crash reports: bodies of POST crash and the crash field of init. */
    public final List<String> crashes = new CopyOnWriteArrayList<>();
    /** Telegrams of the stream's open wires: the accepted opens and what they passed on (unit, scene, level ...), in order. */
    public final List<JSONObject> telegrams = new CopyOnWriteArrayList<>();
    /** Init bodies (locale, devices) in the order they arrived. */
    public final List<JSONObject> inits = new CopyOnWriteArrayList<>();
    /** The API requests in the order they arrived: method, path after /api/ and query ("GET fixture/100?..."). */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Firmware images by list (firmware, extendedFirmware, extendedFirmwareUpgrade); init names
     * their versions. The image under addonFirmware is the add-on image every product's
     * fixture/ID/addon_firmware_image gives.
     */
    public final Map<String, byte[]> firmware = new ConcurrentHashMap<>();

    /** A site or a network: what the app stored, and who has which role. */
    static final class Entry {
        final String id = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        final Map<String, Integer> acl = new LinkedHashMap<>();
    }

    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> userSessions = new HashMap<>();
    private final Map<String, Entry> sites = new LinkedHashMap<>();
    private final Map<String, Entry> networks = new LinkedHashMap<>();
    private final Map<String, Map.Entry<Entry, Integer>> networkSessions = new HashMap<>();
    private final Map<String, Map.Entry<Entry, byte[]>> images = new HashMap<>();
    private final Map<String, JSONObject> fixtures = new HashMap<>();
    private final Map<String, byte[]> icons = new HashMap<>();

    private final ServerSocket front;
    private final HttpServer http;
    private final Bridge bridge;

    private CloudServer(File res) throws Exception {
        for (File file : new File(res, "raw").listFiles((dir, name) -> name.startsWith("demo_device"))) {
            JSONObject record = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            String id = record.getString("id");
            fixtures.put(id, record);
            File icon = new File(res, "drawable/demo_lamp" + id + ".png");
            if (icon.exists()) {
                icons.put(id, Files.readAllBytes(icon.toPath()));
            }
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
        bridge = new Bridge(this, new InetSocketAddress(local, 0));
        bridge.begin();
        front = new ServerSocket(0, 50, local);
        new Thread(this::accept, "cloud stand-in").start();
    }

    /** Starts the stand-in with the fixture records of the app's resources (src/main/res, from the project root). */
    public static CloudServer start() {
        try {
            return new CloudServer(new File("src/main/res"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The product's record names add-on firmware of this version, as for a product with an add-on. */
    public synchronized void setAddonFirmware(int product, int version) throws JSONException {
        fixtures.get(String.valueOf(product)).put("addonFirmware", version);
    }

    /** The URL to give the app as its custom server. */
    public String url() {
        return "http://127.0.0.1:" + front.getLocalPort();
    }

    /** How many connections to the stream (/bridge/) have closed. */
    public int closedStreams() {
        return bridge.closed.get();
    }

    public void stop() {
        try {
            front.close();
            bridge.stop(1000);
        } catch (Exception e) {
            // stopping anyway
        }
        http.stop(0);
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                new Thread(() -> pass(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Hands a connection to the stream or the API server, by the path of its request line. */
    private void pass(Socket client) {
        try (Socket in = client) {
            InputStream from = in.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int b; (b = from.read()) != -1 && b != '\n'; ) {
                line.append((char) b);
            }
            int port = line.indexOf(" /bridge/") > 0 ? bridge.getPort() : http.getAddress().getPort();
            try (Socket out = new Socket(InetAddress.getLoopbackAddress(), port)) {
                out.getOutputStream().write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
                new Thread(() -> pump(from, out)).start();
                pump(out.getInputStream(), in);
            }
        } catch (IOException e) {
            // the peer went away
        }
    }

    private static void pump(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the peer went away
        }
    }

    /** A reply: status, content type (null for none) and body. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply fail(int status) {
        return new Reply(status, "text/plain", ("status " + status).getBytes(StandardCharsets.UTF_8));
    }

    private static final Reply DONE = new Reply(204, null, null);

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().toString().substring("/api/".length()));
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            synchronized (this) {
                reply = route(exchange.getRequestMethod() + " " + path[0], path, exchange.getRequestURI().getQuery(), exchange.getRequestHeaders(), body);
            }
        } catch (Exception e) {
            reply = fail(400);
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().add("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
        if (reply.body != null) {
            exchange.getResponseBody().write(reply.body);
        }
        exchange.close();
    }

    private Reply route(String route, String[] p, String query, Headers headers, byte[] body) throws JSONException {
        JSONObject in = "application/json".equals(headers.getFirst("Content-Type")) && body.length > 0
                ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        JSONObject caller = accounts.get(userSessions.get(headers.getFirst("X-Veldenia-User")));
        Map.Entry<Entry, Integer> grant = networkSessions.get(headers.getFirst("X-Veldenia-Session"));
        switch (route) {
            case "POST init":
                inits.add(in);
                if (in.has("crash")) {
                    crashes.add(in.getString("crash"));
                }
                JSONObject init = new JSONObject();
                for (String list : new String[] {"firmware", "extendedFirmware"}) {
                    byte[] image = firmware.get(list);
                    if (image != null && image.length >= 10) {
                        init.put(list, (image[8] & 0xff) << 8 | image[9] & 0xff);
                    }
                }
                init.put("publicKeys", new JSONArray().put(ExtendedFirmware.publicKey()));
                return json(init);
            case "POST crash":
                crashes.add(new String(body, StandardCharsets.UTF_8));
                return DONE;
            case "POST feedback":
                feedback.add(in);
                return DONE;
            case "GET feedback":
                int n = Integer.parseInt(p[1]);
                if (!userSessions.containsKey(headers.getFirst("X-Veldenia-Token"))) {
                    return fail(401);
                }
                JSONObject diagnostics = n < 1 || n > feedback.size() ? null : feedback.get(n - 1).optJSONObject("diagnostics");
                return diagnostics == null ? fail(404) : json(diagnostics);
            case "POST account":
                JSONObject admin = login(in);
                return admin == null ? fail(401) : json(new JSONObject().put("session", newSession(admin)));
            case "GET fixture":
                if (p[1].equals("unpair")) {
                    return unpairKey(query, headers);
                }
                // fixture/ID/firmware/VERSION?...&grade=G: the image of the grade a lamp changes to.
                byte[] image = p.length == 2 ? firmware.get(p[1]) : p[2].equals("icon") ? icons.get(p[1])
                        : p[2].equals("firmware") ? firmware.get(query.contains("&grade=1") ? "extendedFirmware" : "firmware")
                        : p[2].equals("addon_firmware_image") ? firmware.get("addonFirmware") : null;
                if (image != null) {
                    return new Reply(200, "application/octet-stream", image);
                }
                return p.length == 2 && fixtures.containsKey(p[1]) ? json(fixtures.get(p[1])) : fail(404);
            case "POST user":
            case "GET user":
            case "PUT user":
            case "DELETE user":
                return user(route, p, in, caller, headers.getFirst("X-Veldenia-User"));
            case "GET image":
                Map.Entry<Entry, byte[]> stored = images.get(p[1]);
                if (stored == null) {
                    return fail(404);
                }
                return grant == null || grant.getKey() != stored.getKey() ? fail(401) : new Reply(200, "application/octet-stream", stored.getValue());
            case "PUT site":
                // The role change (SiteRoleModifier) names the account by its uuid, not by a session.
                boolean byUuid = caller == null && p.length == 4 && p[2].equals("role");
                return site(route, p, in, byUuid ? accounts.get(headers.getFirst("X-Veldenia-User")) : caller);
            default:
                return p[0].equals("site") ? site(route, p, in, caller) : p[0].equals("network") ? network(route, p, in, body, caller, grant) : fail(404);
        }
    }

    /**
     * GET fixture/unpair[/v2]?hash=&address=&network=&id=: the key the lamp with this address takes
     * for an administrative unpair over the connection whose hash's SHA-256 is given, as hex; only
     * for the settings' admin login, whose session the app sends in X-Veldenia-Session here.
     */
    private Reply unpairKey(String query, Headers headers) {
        if (!userSessions.containsKey(headers.getFirst("X-Veldenia-Session"))) {
            return fail(401);
        }
        Map<String, String> in = new HashMap<>();
        for (String pair : query.split("&")) {
            in.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Lamp lamp = Lamp.find(in.get("address"));
        if (lamp == null) {
            return fail(404);
        }
        byte[] key = lamp.unpairKey(HexFormat.of().parseHex(in.get("hash")));
        return new Reply(200, "text/plain", HexFormat.of().formatHex(key).getBytes(StandardCharsets.UTF_8));
    }

    /** Accounts: create, log in with the stored password, reset, get, update, delete. */
    private Reply user(String route, String[] p, JSONObject in, JSONObject caller, String session) throws JSONException {
        if (route.equals("POST user") && p.length == 1) {
            if (byEmail(in.optString("email")) != null) {
                return fail(401);
            }
            JSONObject account = new JSONObject().put("uuid", UUID.randomUUID().toString());
            update(account, in);
            accounts.put(account.getString("uuid"), account);
            return json(new JSONObject().put("user", account.get("uuid")).put("session", newSession(account)));
        } else if (route.equals("POST user") && p[1].equals("login")) {
            JSONObject account = login(in);
            return account == null ? fail(401) : json(describe(account).put("session", newSession(account)));
        } else if (route.equals("POST user")) {
            return byEmail(in.optString("email")) == null ? fail(404) : DONE;
        } else if (caller == null || !caller.getString("uuid").equals(p[1])) {
            return fail(caller == null ? 401 : 403);
        } else if (route.equals("GET user")) {
            return json(describe(caller));
        } else if (route.equals("PUT user")) {
            update(caller, in);
            return json(new JSONObject().put("user", p[1]).put("session", session));
        } else if (!caller.optString("password").equals(in.optString("password"))) {
            return fail(403);
        }
        accounts.remove(p[1]);
        userSessions.values().removeIf(p[1]::equals);
        for (Entry entry : entries()) {
            entry.acl.remove(p[1]);
        }
        return DONE;
    }

    /** Sites: create, get, update, delete with the password, acl, invite by e-mail, role change, remove user. */
    private Reply site(String route, String[] p, JSONObject in, JSONObject caller) throws JSONException {
        if (caller == null) {
            return fail(401);
        }
        String uuid = caller.getString("uuid");
        if (route.equals("POST site")) {
            Entry site = new Entry();
            site.json = pick(in, "name", "address", "icon").put("id", site.id);
            site.acl.put(uuid, ADMIN);
            sites.put(site.id, site);
            return json(new JSONObject().put("uuid", site.id));
        }
        Entry site = sites.get(p[1]);
        int role = site == null ? 0 : site.acl.getOrDefault(uuid, 0);
        if (site == null || role < USER) {
            return fail(site == null ? 404 : 403);
        } else if (route.equals("GET site") && p.length == 2) {
            return json(describe(site));
        } else if (route.equals("GET site") && p[2].equals("acl")) {
            return json(acl(site));
        } else if (route.equals("DELETE site") && p.length == 4 && p[3].equals(uuid)) {
            site.acl.remove(uuid);
            return DONE;
        } else if (role < ADMIN) {
            return fail(403);
        } else if (route.equals("PUT site") && p.length == 2) {
            site.json = pick(in, "name", "address", "icon").put("id", site.id);
            return DONE;
        } else if (route.equals("DELETE site") && p.length == 2) {
            if (!caller.optString("password").equals(in.optString("password"))) {
                return fail(403);
            }
            sites.remove(site.id);
            return DONE;
        }
        return changeAcl(route, p, in, site);
    }

    /**
     * Networks: create, store and return, delete, sessions by password and by e-mail login, acl
     * like sites, site link and unlink, uuid and mac look-ups, images.
     */
    private Reply network(String route, String[] p, JSONObject in, byte[] body, JSONObject caller, Map.Entry<Entry, Integer> grant) throws JSONException {
        if (route.equals("POST network") && p.length == 1) {
            Entry network = new Entry();
            networks.put(network.id, network);
            store(network, in);
            return json(new JSONObject().put("id", network.id).put("session", newSession(network, ADMIN)).put("revision", network.json.getInt("revision")));
        } else if (route.equals("POST network") && p[1].equals("session")) {
            JSONObject account = login(in);
            if (account == null) {
                return fail(401);
            }
            JSONArray shared = new JSONArray();
            for (Entry network : networks.values()) {
                Integer role = network.acl.get(account.getString("uuid"));
                if (role != null) {
                    shared.put(pick(network.json, "name", "type").put("network", network.id).put("role", role).put("session", newSession(network, role)));
                }
            }
            return json(shared);
        } else if (route.equals("GET network") && (p[1].equals("uuid") || p[1].equals("macs"))) {
            JSONArray found = new JSONArray();
            for (Entry network : networks.values()) {
                if (p[2].equalsIgnoreCase(network.json.optString(p[1].equals("uuid") ? "uuid" : "hueMac"))) {
                    found.put(identity(network));
                }
            }
            return p[1].equals("macs") ? json(found) : found.length() > 0 ? json(found.get(0)) : fail(404);
        }
        Entry network = networks.get(p[1]);
        if (network == null) {
            return fail(404);
        } else if (route.equals("POST network") && p[2].equals("session")) {
            String password = in.optString("password");
            int role = password.isEmpty() ? 0 : password.equals(network.json.optString("managerPassword")) ? MANAGER
                    : password.equals(network.json.optString("guestPassword")) ? USER : 0;
            return role == 0 ? fail(401) : json(new JSONObject().put("session", newSession(network, role)).put("role", role));
        } else if (route.equals("DELETE network") && p.length == 4 && caller != null && p[3].equals(caller.getString("uuid"))) {
            network.acl.remove(p[3]);
            return DONE;
        } else if (grant == null || grant.getKey() != network) {
            return fail(401);
        }
        int role = grant.getValue();
        if (route.equals("PUT network") && p.length == 2) {
            // A record older than the stored one (a phone that has just logged in sends revision 0) gets the stored one back.
            if (role >= MANAGER && in.optInt("revision") >= network.json.optInt("revision")) {
                store(network, in);
            }
            return json(network.json);
        } else if (route.equals("DELETE network") && p.length == 3 && p[2].equals("session")) {
            networkSessions.values().remove(grant);
            return DONE;
        } else if (route.equals("GET network") && p[2].equals("acl")) {
            return json(acl(network));
        } else if (route.equals("POST network") && p[2].equals("image")) {
            String key = UUID.randomUUID().toString();
            images.put(key, Map.entry(network, body));
            return new Reply(200, "text/plain", key.getBytes(StandardCharsets.UTF_8));
        } else if (p.length >= 3 && p[2].equals("site")) {
            if (p.length == 4 && !sites.containsKey(p[3])) {
                return fail(404);
            }
            JSONObject linked = new JSONObject(network.json.toString());
            linked.remove("siteID");
            store(network, p.length == 4 ? linked.put("siteID", p[3]) : linked);
            return json(network.json.getInt("revision"));
        } else if (role < ADMIN) {
            return fail(403);
        } else if (route.equals("DELETE network") && p.length == 2) {
            networks.remove(network.id);
            networkSessions.values().removeIf(session -> session.getKey() == network);
            return DONE;
        }
        return changeAcl(route, p, in, network);
    }

    /** PUT .../user/EMAIL invites the account as user, PUT .../role/R {email} sets its role, DELETE .../user/UUID removes it. */
    private Reply changeAcl(String route, String[] p, JSONObject in, Entry entry) {
        if (route.startsWith("DELETE") && p.length == 4 && p[2].equals("user")) {
            return entry.acl.remove(p[3]) == null ? fail(404) : DONE;
        }
        JSONObject account = p.length == 4 ? byEmail(p[2].equals("user") ? p[3] : in.optString("email")) : null;
        if (account == null || !route.startsWith("PUT")) {
            return fail(404);
        }
        String uuid = account.optString("uuid");
        if (p[2].equals("user")) {
            entry.acl.putIfAbsent(uuid, USER);
        } else {
            entry.acl.put(uuid, Integer.parseInt(p[3]));
        }
        return DONE;
    }

    /**
     * Keeps what the app sent as the network's record, with its id and the next revision, and tells its wires.
     * The gateway phone's name stays unless the sender is the record's gateway.
     */
    private void store(Entry network, JSONObject json) throws JSONException {
        JSONObject record = new JSONObject(json.toString());
        if (!record.optString("token").equals(record.optString("gatewayToken"))) {
            record.remove("deviceName");
            record.putOpt("deviceName", network.json.opt("deviceName"));
        }
        record.remove("token");
        record.put("id", network.id).put("revision", network.json.optInt("revision") + 1);
        network.json = record;
        bridge.networkUpdated(network.id, record.getInt("revision"));
    }

    /** Whether the session lets a wire of the stream open on this network. */
    synchronized boolean opens(String networkId, String session) {
        Map.Entry<Entry, Integer> grant = networkSessions.get(session);
        return grant != null && grant.getKey().id.equals(networkId);
    }

    private String newSession(JSONObject account) throws JSONException {
        String session = UUID.randomUUID().toString();
        userSessions.put(session, account.getString("uuid"));
        return session;
    }

    private String newSession(Entry network, int role) {
        String session = UUID.randomUUID().toString();
        networkSessions.put(session, Map.entry(network, role));
        return session;
    }

    private JSONObject login(JSONObject in) {
        JSONObject account = byEmail(in.optString("email"));
        return account != null && account.optString("password").equals(in.optString("password")) ? account : null;
    }

    private JSONObject byEmail(String email) {
        for (JSONObject account : accounts.values()) {
            if (account.optString("email").equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /** The account's fields; a password is kept only when one is given. */
    private static void update(JSONObject account, JSONObject in) throws JSONException {
        for (String key : new String[] {"email", "password", "firstName", "lastName", "company", "mobile"}) {
            if (in.has(key) && !(key.equals("password") && in.optString(key).isEmpty())) {
                account.put(key, in.get(key));
            }
        }
    }

    /** The account as UserAccount reads it: its fields, and the sites and networks it has a role in. */
    private JSONObject describe(JSONObject account) throws JSONException {
        JSONObject user = new JSONObject(account.toString());
        user.remove("password");
        String uuid = account.getString("uuid");
        JSONArray list = new JSONArray();
        for (Entry site : sites.values()) {
            if (site.acl.containsKey(uuid)) {
                list.put(describe(site).put("role", site.acl.get(uuid)));
            }
        }
        user.put("sites", list);
        list = new JSONArray();
        for (Entry network : networks.values()) {
            if (network.acl.containsKey(uuid)) {
                list.put(identity(network).put("role", network.acl.get(uuid)));
            }
        }
        return user.put("networks", list);
    }

    /** The site as Site.fromJson reads it: its fields and the identities of its linked networks. */
    private JSONObject describe(Entry site) throws JSONException {
        JSONArray linked = new JSONArray();
        for (Entry network : networks.values()) {
            if (site.id.equals(network.json.optString("siteID"))) {
                linked.put(identity(network));
            }
        }
        return new JSONObject(site.json.toString()).put("networks", linked);
    }

    /** Who has which role: each account as UserAccount reads it, under the id of the site or network (AccessControl's id). */
    private JSONArray acl(Entry entry) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> member : entry.acl.entrySet()) {
            JSONObject account = accounts.get(member.getKey());
            String name = (account.optString("firstName") + " " + account.optString("lastName")).trim();
            list.put(pick(account, "uuid", "email", "firstName", "lastName", "company", "mobile")
                    .put("id", entry.id).put("name", name.isEmpty() ? account.optString("email") : name).put("role", member.getValue()));
        }
        return list;
    }

    /** The network's identity, as Network2.exportIdentity writes it. */
    private static JSONObject identity(Entry network) throws JSONException {
        return pick(network.json, "uuid", "name", "type", "grade", "hueMac").put("id", network.id);
    }

    private List<Entry> entries() {
        List<Entry> all = new ArrayList<>(sites.values());
        all.addAll(networks.values());
        return all;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
        return to;
    }
}
