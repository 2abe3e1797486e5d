/*
 * STAND-IN, not the real service: the cloud's telegram stream (/bridge/ of CloudServer). Each
 * telegram is a JSON object sent as a binary message (CloudStream, Wire). "open" {wire, type,
 * id, session} opens a wire on a network when the session is one of that network's sessions;
 * type 0 is a backend (the phone that runs the network), 1 a frontend (a phone that controls it
 * through the cloud). "close" closes the wire, "ping" only keeps it. Every other telegram of a
 * wire goes to the wires of the other kind on the same network, stamped with their wire ids.
 * Frontends hear "peerChanged" {online} as a backend comes and goes, and every wire of a network
 * hears "networkUpdated" {revision} when the network's record is stored. CloudServer.telegrams
 * keeps the accepted opens and every telegram passed on.
 */
package standin.cloud;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

final class Bridge extends WebSocketServer {

    private static final int BACKEND = 0;

    /** An open wire: its connection, wire id, network and type. */
    private static final class End {
        final WebSocket socket;
        final int wire;
        final String network;
        final int type;

        End(WebSocket socket, int wire, String network, int type) {
            this.socket = socket;
            this.wire = wire;
            this.network = network;
            this.type = type;
        }
    }

    private final CloudServer cloud;
    private final List<End> ends = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    /** Connections that have closed. */
    final AtomicInteger closed = new AtomicInteger();

    Bridge(CloudServer cloud, InetSocketAddress address) {
        super(address);
        this.cloud = cloud;
        setReuseAddr(true);
    }

    /** Starts serving and returns once the port is bound. */
    void begin() throws InterruptedException {
        start();
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer message) {
        onMessage(socket, StandardCharsets.UTF_8.decode(message).toString());
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        try {
            JSONObject telegram = new JSONObject(message);
            int wire = telegram.optInt("wire");
            End from = find(socket, wire);
            switch (telegram.optString("method")) {
                case "open":
                    String network = telegram.optString("id");
                    if (from == null && cloud.opens(network, telegram.optString("session"))) {
                        End end = new End(socket, wire, network, telegram.optInt("type"));
                        ends.add(end);
                        cloud.telegrams.add(telegram);
                        peerChanged(end);
                    }
                    break;
                case "close":
                    close(from);
                    break;
                case "ping":
                    break;
                default:
                    if (from != null) {
                        cloud.telegrams.add(telegram);
                    }
                    for (End to : ends) {
                        if (from != null && to.network.equals(from.network) && to.type != from.type) {
                            send(to, telegram);
                        }
                    }
            }
        } catch (JSONException e) {
            // not a telegram
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        closed.incrementAndGet();
        for (End end : ends) {
            if (end.socket == socket) {
                close(end);
            }
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
    }

    /** Tells every wire of the network that its record now has this revision. */
    void networkUpdated(String network, int revision) throws JSONException {
        for (End end : ends) {
            if (end.network.equals(network)) {
                send(end, new JSONObject().put("method", "networkUpdated").put("revision", revision));
            }
        }
    }

    private End find(WebSocket socket, int wire) {
        for (End end : ends) {
            if (end.socket == socket && end.wire == wire) {
                return end;
            }
        }
        return null;
    }

    private void close(End end) {
        if (end != null && ends.remove(end)) {
            peerChanged(end);
        }
    }

    /** A backend opened or closed: its frontends hear whether one is online. A frontend opened: it hears the same. */
    private void peerChanged(End changed) {
        boolean online = false;
        for (End end : ends) {
            online |= end.network.equals(changed.network) && end.type == BACKEND;
        }
        for (End end : ends) {
            if (end.network.equals(changed.network) && end.type != BACKEND && (changed.type == BACKEND || end == changed)) {
                try {
                    send(end, new JSONObject().put("method", "peerChanged").put("online", online));
                } catch (JSONException e) {
                    // not sent
                }
            }
        }
    }

    private static void send(End to, JSONObject telegram) throws JSONException {
        JSONObject copy = new JSONObject(telegram.toString()).put("wire", to.wire);
        if (to.socket.isOpen()) {
            to.socket.send(copy.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
