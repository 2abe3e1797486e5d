/*
 * Mirrors a network over a frontend-type cloud wire. connect opens a Wire from the CloudStream,
 * registers this object as its listener and gives every unit a RemoteUnit device. User actions
 * such as level, color, temperature, scenes, pulses and parameter reads become JSON payloads sent
 * under a method name, while incoming unitChanged, peerChanged, networkUpdated and
 * parameterChanged telegrams reach onMessage and update units or the network. The wire field is
 * the shared state: each sender returns early while it is null, and onReset clears it before
 * tearing down.
 */
package veldenia.ambi.gateway.remote;

import android.graphics.Color;

import veldenia.ambi.connection.ConnectionBase;
import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SensorFixtureControl;
import veldenia.ambi.model.State;
import veldenia.ambi.model.StateListener;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFrontend extends ConnectionBase implements WireListener {
    /**
     * May be null, in which case connect never creates a wire.
     */
    private final CloudStream cloudStream;
    /**
     * Null means not connected; set only by connect and cleared by onReset.
     */
    private Wire wire;
    /**
     * Online flag from the last peerChanged telegram; cleared when the wire is torn down.
     */
    private boolean peerOnline;

    public RemoteFrontend(Network2 network, CloudStream cloudStream) {
        super(network);

        this.cloudStream = cloudStream;
    }

    /**
     * Builds the unit id, state as hex and scene id used by both the single and batch update
     * paths, with scene 0 when the update has no scene. Returns null on a JSON failure so callers
     * skip the record rather than send it half filled.
     */
    private JSONObject stateRecordToPayload(ConnectionBase.PendingUpdate pendingUnit) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("unit", pendingUnit.unit.getDeviceId());
            payload.put("state", pendingUnit.state.toHex());
            payload.put("scene", pendingUnit.scene != null ? pendingUnit.scene.getSceneId() : 0);
        } catch (JSONException e) {
            CasaLog.error(this + " stateRecordToPayload: " + e, e);
            return null;
        }

        return payload;
    }

    /**
     * Syncs only when the remote revision is newer and no sync is running. Example: local 5 and
     * remote 7 start a sync, while remote 5 or 4 does nothing.
     */
    private void handleNetworkUpdated(Telegram telegram) {
        int revision = telegram.getPayload().optInt("revision");

        if (this.network.getRevision() < revision && !this.network.isSyncRunning()) {
            this.network.sync((StateListener) null);
        }
    }

    /**
     * Resolves the unit from the payload's unit id and the parameter from its tag, then stores the
     * received string value on the unit; an unknown unit or tag is ignored.
     */
    private void handleParameterChanged(Telegram telegram) {
        Unit unit = telegram.getUnit(this.network);

        if (unit != null) {
            int tag = telegram.getPayload().optInt("tag");
            String value = telegram.getPayload().optString("value");
            Parameter hash = unit.getFixture().findParameterByTag(tag);

            if (hash != null) {
                unit.setParameter(value, hash);
            }
        }
    }

    /**
     * Applies the whole remote unit record at once. A missing on flag defaults to true, while a
     * missing online flag defaults to false and scene, priority and condition default to 0.
     */
    private void handleUnitChanged(Telegram telegram) {
        Unit unit = telegram.getUnit(this.network);

        if (unit != null) {
            State state = State.fromHex(telegram.getPayload().optString("state", null));

            unit.setStateFromAir(state, telegram.getPayload().optInt("scene"), telegram.getPayload().optBoolean("online"), telegram.getPayload().optBoolean("on", true), telegram.getPayload().optInt("priority"), telegram.getPayload().optInt("condition"));
        }
    }

    @Override
    public void clearOverheat(Unit unit) {
        // Without a wire the request is dropped, not queued.
        if (this.wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("unit", unit.getDeviceId());
        } catch (JSONException e) {
            CasaLog.error(this + " clearOverheatStatus: " + e, e);
        }

        this.wire.send("clearOverheat", payload);
    }

    @Override
    public void connect() {
        // Requiring no existing wire keeps repeated calls from opening a second one, and the
        // network must be loaded and have an id before a wire can be created for it.
        if (this.wire == null && this.cloudStream != null && this.network.isLoaded() && this.network.getId() != null) {
            CasaLog.info(this + " connect " + network.name());
            this.wire = this.cloudStream.createWire(this.network, WireType.WireTypeFrontend);
            this.wire.setListener(this);
            // Each unit gets its own RemoteUnit; onReset later removes only devices of that type.
            for (Unit unit : this.network.copyUnits()) {
                unit.setDevice(new RemoteUnit(unit));
            }
        }
    }

    @Override
    public List<Unit> getAllUnits() {
        return this.network.copyUnits();
    }

    /**
     * Takes a local copy and nulls the field first, so any sender running during teardown already
     * sees no wire. Units are detached, the wire is closed and peerOnline is cleared only when a
     * wire existed.
     */
    @Override
    public void onReset() {
        Wire wire = this.wire;

        this.wire = null;

        if (wire != null) {
            Network2 network = this.network;

            if (network != null) {
                for (Unit unit : network.copyUnits()) {
                    // Devices set by other connections are left in place.
                    if (unit.getDevice() instanceof RemoteUnit) {
                        unit.setDevice((GatewayInfo) null);
                    }
                }
            }

            wire.closeWire();
            this.peerOnline = false;
        }
    }

    @Override
    public void onAuthenticate() {
    }

    /**
     * Sends activateTimers with an empty payload.
     */
    @Override
    public void onStart() {
        if (this.wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        this.wire.send("activateTimers", payload);
    }

    @Override
    public void onIdle() {
    }

    /**
     * A disconnect tears down the wire exactly as a reset does.
     */
    @Override
    public void onDisconnect() {
        onReset();
    }

    @Override
    public void onOpened(Wire wire) {
    }

    /**
     * Dispatches on the method name; null arguments and unknown methods are ignored.
     */
    @Override
    public void onMessage(Telegram telegram, Wire wire) {
        if (telegram != null && wire != null) {

            String method = telegram.getMethod();

            if ("unitChanged".equals(method)) {
                handleUnitChanged(telegram);
            } else if ("peerChanged".equals(method)) {
                // A peerChanged telegram without the flag marks the peer offline.
                this.peerOnline = telegram.getPayload().optBoolean("online", false);
            } else if ("networkUpdated".equals(method)) {
                handleNetworkUpdated(telegram);
            } else if ("parameterChanged".equals(method)) {
                handleParameterChanged(telegram);
            }
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void resumeAutomation(Cell cell) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            // Group 0 is sent when no cell is given.
            payload.put("group", cell != null ? cell.getGroupId() : 0);
        } catch (JSONException e) {
            CasaLog.error(this + " resumeAutomation: " + e, e);
        }

        wire.send("resumeAutomation", payload);
    }

    /**
     * Sends a getParameter request carrying the unit id and the parameter's tag.
     */
    public void getValueForParameter(Parameter hash, Unit unit) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("unit", unit.getDeviceId());
            payload.put("tag", hash.getTag());
        } catch (JSONException e) {
            CasaLog.error(this + " getValueForParameter: " + e, e);
        }

        wire.send("getParameter", payload);
    }

    /**
     * The relay index travels under the tag key, which is where SensorHandler reads the relay
     * index back from.
     */
    public void getValueForSensor(SensorFixtureControl fixtureControl, Unit unit) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("unit", unit.getDeviceId());
            payload.put("tag", fixtureControl.getRelayIndex());
        } catch (JSONException e) {
            CasaLog.error(this + " getValueForSensor: " + e, e);
        }

        wire.send("getSensor", payload);
    }

    @Override
    public void activatePulse(Unit unit, int index, boolean activate) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            // A null unit is sent as unit 0.
            payload.put("unit", unit != null ? unit.getDeviceId() : 0);
            payload.put("index", index);
            payload.put("level", activate ? 1.0f : 0.f);
        } catch (JSONException e) {
            CasaLog.error(this + " activatePulse: " + e, e);
        }

        wire.send("activatePulse", payload);
    }

    /**
     * Wraps the arguments in a PendingUpdate so the single update and the batch path share
     * stateRecordToPayload. Nothing is sent without a wire, a unit or a state.
     */
    public void updateUnit(Unit unit, State state, Scene2 scene) {
        ConnectionBase.PendingUpdate pendingUnit;
        JSONObject payload;

        if (this.wire != null && unit != null && state != null) {
            pendingUnit = new ConnectionBase.PendingUpdate();

            pendingUnit.unit = unit;
            pendingUnit.state = state;
            pendingUnit.scene = scene;

            payload = stateRecordToPayload(pendingUnit);

            if (payload != null) {
                this.wire.send("updateUnit", payload);
            }
        }
    }

    /**
     * Sends setPhysicalLevel with the same unit, level, min and max keys that PhysicalLevelHandler
     * reads.
     */
    @Override
    public void applyLevels(float level, float minimum, float maximum, Unit unit) {
        if (wire == null || unit == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("unit", unit.getDeviceId());
            payload.put("level", level);
            payload.put("min", minimum);
            payload.put("max", maximum);
        } catch (JSONException e) {
            CasaLog.error(this + " updateUnit: " + e, e);
        }

        wire.send("setPhysicalLevel", payload);
    }

    @Override
    public void setColor(int rgb, Cell cell) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            float[] hsv = new float[3];

            Color.colorToHSV(rgb, hsv);

            payload.put("hue", hsv[0]);
            payload.put("sat", hsv[1]);

            // Without a cell the group key is left out entirely, unlike resumeAutomation, which
            // sends 0.
            if (cell != null) {
                payload.put("group", cell.getGroupId());
            }
        } catch (JSONException e) {
            CasaLog.error(this + " setColor: " + e, e);
        }

        wire.send("updateColor", payload);
    }

    /**
     * Uses the same updateColor method as setColor; the two are told apart only by x and y keys
     * instead of hue and sat.
     */
    @Override
    public void setColorXY(float x, float y, Cell cell) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("x", x);
            payload.put("y", y);

            if (cell != null) {
                payload.put("group", cell.getGroupId());
            }
        } catch (JSONException e) {
            CasaLog.error(this + " setColorXY: " + e, e);
        }

        wire.send("updateColor", payload);
    }

    @Override
    public void setLevel(float level, Cell cell) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("level", level);

            if (cell != null) {
                payload.put("group", cell.getGroupId());
            }
        } catch (JSONException e) {
            CasaLog.error(this + " setLevel: " + e, e);
        }

        wire.send("updateLevel", payload);
    }

    @Override
    public void setLevelScene(float level, Scene2 scene) {
        // A level change needs a target scene, so a null scene sends nothing.
        if (wire == null || scene == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("scene", scene.getSceneId());
            payload.put("level", level);
        } catch (JSONException e) {
            CasaLog.error(this + " setLevelScene: " + e, e);
        }

        wire.send("updateScene", payload);
    }

    @Override
    public void setTemperature(int temperature, Cell cell) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("temp", temperature);

            if (cell != null) {
                payload.put("group", cell.getGroupId());
            }
        } catch (JSONException e) {
            CasaLog.error(this + " setTemperature: " + e, e);
        }

        wire.send("updateTemp", payload);
    }

    @Override
    public void setVertical(float level, Cell cell) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("level", level);

            if (cell != null) {
                payload.put("group", cell.getGroupId());
            }
        } catch (JSONException e) {
            CasaLog.error(this + " setVertical: " + e, e);
        }

        wire.send("updateVertical", payload);
    }

    @Override
    public void setWhite(float level, Cell cell) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("level", level);

            if (cell != null) {
                payload.put("group", cell.getGroupId());
            }
        } catch (JSONException e) {
            CasaLog.error(this + " setWhite: " + e, e);
        }

        wire.send("updateWhite", payload);
    }

    @Override
    public void setWhiteColorBalance(float balance, Cell cell) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("level", balance);
            // The balance travels under the level key, with group 0 when there is no cell.
            payload.put("group", cell != null ? cell.getGroupId() : 0);
        } catch (JSONException e) {
            CasaLog.error(this + " setWhiteColorBalance: " + e, e);
        }

        wire.send("updateWhiteColorBalance", payload);
    }

    @Override
    public void restoreLastLevel(Cell cell) {
        if (wire == null) {
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            // Sends a full level of 1.0 together with the lastLevel flag set to 1 on the ordinary
            // updateLevel method.
            payload.put("level", 1.0d);
            payload.put("group", cell != null ? cell.getGroupId() : 0);
            payload.put("lastLevel", 1);
        } catch (JSONException e) {
            CasaLog.error(this + " restoreLastLevel: " + e, e);
        }

        wire.send("updateLevel", payload);
    }

    @Override
    public void onPendingUpdates(List<ConnectionBase.PendingUpdate> list) {
        // An empty or null list sends nothing.
        if (wire == null || list == null || list.size() == 0) {
            return;
        }

        // A single update uses the updateUnit method, so the three-key record is sent bare rather
        // than wrapped in an array.
        if (list.size() == 1) {
            ConnectionBase.PendingUpdate pendingUnit = list.get(0);

            updateUnit(pendingUnit.unit, pendingUnit.state, pendingUnit.scene);
        } else {
            JSONObject payload = new JSONObject();
            JSONArray units = new JSONArray();

            // Records that fail to serialize are dropped from the batch. Example: three pending
            // updates produce one updateUnits telegram with a three-element units array.
            for (ConnectionBase.PendingUpdate pendingUnit : list) {
                JSONObject unit = stateRecordToPayload(pendingUnit);

                if (unit != null) {
                    units.put(unit);
                }
            }

            try {
                payload.put("units", units);
            } catch (JSONException e) {
                CasaLog.error(this + " updateUnits: " + e, e);
                return;
            }

            wire.send("updateUnits", payload);
        }
    }

    /**
     * Returns a new empty list on each call, whereas getAllUnits returns the network's units.
     */
    @Override
    public List<Unit> getUnits() {
        return new ArrayList<>();
    }

    /**
     * Needs both a live wire and the last peer flag.
     */
    @Override
    public boolean isOnline() {
        return this.wire != null && this.peerOnline;
    }
}
