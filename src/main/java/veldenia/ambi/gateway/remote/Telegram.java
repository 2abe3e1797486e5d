/*
 * Wraps one wire message as a single JSONObject that holds both its routing fields (method and
 * wire id) and its data. importFromJSON and exportToJSON convert it to and from UTF-8 bytes. The
 * getters resolve a unit, scene or group in a network from the ids in the payload, using 0 when an
 * id is missing.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitState;
import veldenia.ambi.util.CasaLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

class Telegram {
    /**
     * Starts empty. setPayload stores the caller's object itself, so later setWire and setMethod
     * calls write into that object.
     */
    private JSONObject payload = new JSONObject();

    public Telegram() {
    }

    private Cell resolveGroup(Network2 network) {
        return this.payload != null ? network.findCellById(this.payload.optInt("group", 0)) : null;
    }

    /**
     * Falls back to the whole network when findCellById returns no cell for the payload's group
     * id.
     */
    public UnitState resolveTarget(Network2 network) {
        Cell group = resolveGroup(network);

        return group != null ? group : network;
    }

    public void setWire(int wireId) {
        try {
            this.payload.put("wire", wireId);
        } catch (JSONException e) {
            CasaLog.error(this + " setWire: " + e, e);
        }
    }

    public void setMethod(String method) {
        if (method != null) {
            try {
                this.payload.put("method", method);
            } catch (JSONException e) {
                CasaLog.error(this + " setMethod: " + e, e);
            }
        }
    }

    public void setPayload(JSONObject payload) {
        // Null is ignored and the current payload kept.
        if (payload != null) {
            this.payload = payload;
        }
    }

    /**
     * Replaces the payload with the parsed bytes. On any failure the old payload stays, the error
     * is logged and false is returned.
     */
    public boolean importFromJSON(byte[] bytes) {
        boolean result = false;

        try {
            this.payload = new JSONObject(new String(bytes, "UTF-8"));
            result = true;
        } catch (Exception e) {
            CasaLog.error(this + " importFromJSON: " + e, e);
        }

        return result;
    }

    /**
     * Returns null if UTF-8 encoding fails.
     */
    public byte[] exportToJSON() {
        try {
            return this.payload.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            CasaLog.error(this + " exportToJSON: " + e, e);
            return null;
        }
    }

    public float getLevel() {
        return this.payload != null ? (float) this.payload.optDouble("level", 0.0d) : 0.0f;
    }

    public Scene2 getScene(Network2 network) {
        return this.payload != null ? network.findSceneById(this.payload.optInt("scene", 0)) : null;
    }

    public Unit getUnit(Network2 network) {
        return this.payload != null ? network.findUnitById(this.payload.optInt("unit", 0)) : null;
    }

    public String getMethod() {
        // Null when the payload has no method key.
        return this.payload.optString("method", null);
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public int getWire() {
        return this.payload.optInt("wire", 0);
    }

    @Override
    public String toString() {
        return "Telegram: payload=" + this.payload;
    }
}
