/*
 * Represents one logical channel for a network over a CloudStream. send wraps a payload into a
 * Telegram stamped with this wire's id and a method name and hands it to the stream. sendOpen
 * announces the wire with session, site, type and token and then notifies the listener; closeWire
 * sends a close message once and then calls the stream's closeWire. dispatch passes incoming
 * telegrams on to the listener.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Wire {
    private final CloudStream cloudStream;
    private final Network2 network;
    private final WireType type;
    /**
     * Stays 0 until setWireId is called, so any telegram sent earlier is stamped with wire 0.
     */
    private int wireId;
    /**
     * Starts true, which lets closeWire run its body exactly once.
     */
    private boolean open;
    private WireListener listener;

    public Wire(CloudStream cloudStream, Network2 network, WireType type) {
        this.cloudStream = cloudStream;
        this.network = network;
        this.type = type;
        this.wireId = 0;
        this.open = true;
    }

    public void closeWire() {
        if (this.open) {
            // The flag is cleared before sending, so a repeated call sends no second close.
            this.open = false;
            sendClose();
            this.cloudStream.closeWire(this);
        }
    }

    public void dispatch(Telegram telegram) {
        // Reads the listener once, so clearing it between the check and the call cannot cause a
        // null dereference.
        WireListener listener = this.listener;

        if (listener != null) {
            listener.onMessage(telegram, this);
        }
    }

    public void setListener(WireListener listener) {
        this.listener = listener;
    }

    public void sendOpen(String token) {
        JSONObject payload = new JSONObject();

        CasaLog.info(this + " sendOpen");

        try {
            payload.put("wire", this.wireId);
            payload.put("session", UiUtils.encode(this.network.getSession()));
            payload.put("userSession", UiUtils.encode(this.network.getSiteId()));
            // The type is sent as its ordinal: 0 for WireTypeBackend, 1 for WireTypeFrontend.
            payload.put("type", this.type.ordinal());
            payload.put("token", token);
            payload.put("id", this.network.getId());
        } catch (JSONException e) {
            CasaLog.error(this + " sendOpen: " + e, e);
            // On a JSON failure nothing is sent and onOpened is not called.
            return;
        }

        send("open", payload);

        WireListener listener = this.listener;

        // onOpened fires right after the open request is handed to the stream, without waiting for
        // any reply.
        if (listener != null) {
            listener.onOpened(this);
        }
    }

    public void send(String method, JSONObject payload) {
        Telegram telegram = new Telegram();

        // The payload must be set first: setWire and setMethod write into it, and a later
        // setPayload would discard them. The caller's JSONObject therefore gains the wire and
        // method keys, and a null method adds no method key.
        telegram.setPayload(payload);
        telegram.setWire(this.wireId);
        telegram.setMethod(method);

        this.cloudStream.sendTelegram(telegram);
    }

    public WireListener getListener() {
        return this.listener;
    }

    public Network2 getNetwork() {
        return this.network;
    }

    protected void sendClose() {
        JSONObject payload = new JSONObject();

        try {
            payload.put("wire", this.wireId);
        } catch (JSONException e) {
            CasaLog.error(this + " sendClose: " + e, e);
            return;
        }

        send("close", payload);
    }

    public void setWireId(int wireId) {
        this.wireId = wireId;
    }

    public int getWireId() {
        return this.wireId;
    }

    @Override
    public String toString() {
        return "wireid=" + this.wireId + " opened=" + this.open + " type=" + this.type + " network=" + this.network.name();
    }
}
