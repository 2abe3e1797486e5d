/*
 * Links the local network model and a backend wire in both directions. Incoming telegrams are
 * looked up by method name in the handlers map and passed to the matching command handler; unknown
 * methods are dropped. The scene and luminaire request methods here reply with a matching
 * ...Response message when a wire is open. While open, the gateway is a model listener and sends
 * unitChanged and parameterChanged messages, skipping unit snapshots equal to the last one sent.
 * Nothing is sent before open() sets the wire, and close() detaches from the model, closes the
 * wire and forgets what was sent.
 */
package veldenia.ambi.gateway.remote;

import android.util.SparseArray;

import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.ParamValue;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneMember;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitDetails;
import veldenia.ambi.pages.NullModelListener;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects to the backend via a Wire and exchanges messages about the state
 * of the network with it.
 * Most notably, the gateway pushes unit state changes to the backend and receives
 * state changes from the backend.
 */
public class BackendGateway extends NullModelListener implements WireListener {
    /**
     * The supported commands by method name
     */
    protected final HashMap<String, CommandHandler> handlers;
    /**
     * Network served by this gateway; unit and parameter events are forwarded only for units whose
     * owner is this exact model.
     */
    protected final Network2     model;
    protected final Casa         ui;
    /**
     * Stream that carries the wire; open() does nothing while this is null.
     */
    protected CloudStream cloudStream;
    /**
     * Current wire, null while closed; every send is skipped when it is null, and onOpened acts
     * only for this exact wire.
     */
    protected Wire session;
    /**
     * Last snapshot sent per unit, keyed by the snapshot's unit number; cleared on open and close
     * so every unit is sent again on the next connection.
     */
    protected final SparseArray<UnitSnapshot> unitStates;

    /**
     * Sets up a new Gateway for the given network and the backing CloudStream
     * @param model network this gateway controls
     * @param ref CloudStream used to create the wire to the backend
     */
    public BackendGateway(Network2 model, CloudStream ref) {
        this.model = model;
        this.ui = model.getActivity();
        cloudStream = ref;
        unitStates = new SparseArray<>();
        handlers = new HashMap<>();
        // Each handler keeps this gateway to reach the model; onMessage looks them up by the
        // telegram's method string.
        handlers.put("clearOverheat", new UnitRemovalHandler(this));
        handlers.put("updateLevel", new LevelHandler(this));
        handlers.put("updateColor", new ColorHandler(this));
        handlers.put("updateTemp", new TempHandler(this));
        handlers.put("updateVertical", new VerticalHandler(this));
        handlers.put("updateWhite", new WhiteHandler(this));
        handlers.put("updateWhiteColorBalance", new WhiteColorBalanceHandler(this));
        handlers.put("updateScene", new SceneHandler(this));
        handlers.put("updateUnit", new UnitHandler(this));
        handlers.put("updateUnits", new UnitsMessageHandler(this));
        handlers.put("setPhysicalLevel", new PhysicalLevelHandler(this));
        handlers.put("networkUpdated", new NetworkUpdateHandler(this));
        handlers.put("getParameter", new ParameterChangeHandler(this));
        handlers.put("getSensor", new SensorHandler(this));
        handlers.put("resumeAutomation", new SceneTargetHandler(this));
        handlers.put("activatePulse", new PulseHandler(this));
        handlers.put("activateTimers", new TimersHandler(this));
        handlers.put("createScene", new ReplyHandler(this));
        handlers.put("deleteScene", new SyncHandler(this));
        handlers.put("getLuminaires", new StateHandler(this));
        handlers.put("getScenes", new UpdateHandler(this));
    }

    /**
     * Builds a scene from the payload and replies with createSceneResponse holding the request's
     * ref plus either the new scene id or an error. Example: {ref: "a", name: "Relax", members:
     * [...]} gives {ref: "a", scene: <id>} when model.isManager() is true.
     */
    void createScene(Telegram telegram) {
        JSONObject payload = telegram.getPayload();
        String name = payload.optString("name", null);
        JSONArray members = telegram.getPayload().optJSONArray("members");
        String errorMsg = null;
        String ref = telegram.getPayload().optString("ref", null);
        // Without a ref the request is dropped and no reply is sent at all.
        if (ref == null) return;
        // Both default to 0: icon 0 passes icon < 20 and is set, while color 0 fails color > 0 and
        // leaves the scene's color as built.
        int icon = telegram.getPayload().optInt("icon");
        int color = telegram.getPayload().optInt("color");
        JSONObject deleteSceneResult = new JSONObject();
        try { deleteSceneResult.put("ref", ref); } catch (JSONException je) {}
    // Only the first failing check is reported, and a failed request creates no scene.
    if (!model.isManager()) {
            errorMsg = "Cannot modify network";
        } else if (name == null) {
            errorMsg = "Missing name";
        } else if (members == null) {
            errorMsg = "Invalid members array";
        } else {
            RegularScene scene = new RegularScene(model, model.getDomain());
            scene.setName(name);
            if (icon < 20) { scene.setIcon(icon); }
            if (color > 0) { scene.setColorValue(color); }
            if (members.length() > 0) {
                for (int i = 0; i < members.length(); i++) {
                    JSONObject memberJson = members.optJSONObject(i);
                    if (memberJson != null) {
                        // Members with an unknown unit id, or whose decoded state is null or
                        // empty, are skipped without error, so the scene may end up with fewer
                        // members than sent, or none.
                        Unit unit = model.findUnitById(memberJson.optInt("unit"));
                        State state = State.fromHex(memberJson.optString("state", null));
                        if (unit != null && state != null && state.size() > 0) {
                            scene.putMember(new SceneMember(unit, state));
                        }
                    }
                }
            }
            model.addScene(scene, 0, true);
            try { deleteSceneResult.put("scene", scene.getSceneId()); } catch (JSONException je) {}
        }
    if (errorMsg != null) {
            try { deleteSceneResult.put("error", errorMsg); } catch (JSONException je) {}
        }
        // The field is read once so the null check and the send use the same wire even if close()
        // clears it in between.
        Wire ses = session;
        if (ses != null) {
            ses.send("createSceneResponse", deleteSceneResult);
        }
    }

    /**
     * Stores the snapshot and returns true when none was stored for that unit or the stored one is
     * not equal; a duplicate returns false and changes nothing.
     */
    private boolean storeUnitState(UnitSnapshot state) {
        UnitSnapshot existingState = unitStates.get(state.getUnit());
        if (existingState != null && existingState.equals(state)) return false;
        unitStates.put(state.getUnit(), state);
        return true;
    }

    /**
     * Removes the scene the telegram names and replies with deleteSceneResponse, echoing the
     * requested scene number (0 when absent) and adding an error when the network can't be
     * modified or the scene isn't found.
     */
    void deleteScene(Telegram telegram) {
        int siteId = telegram.getPayload().optInt("scene");
        JSONObject deleteSceneResult = new JSONObject();
        String errorMsg = null;
        try { deleteSceneResult.put("scene", siteId); } catch (JSONException je) {}
        if (!model.isManager()) {
            errorMsg = "Cannot modify network";
        } else {
            Scene2 s = telegram.getScene(model);
	    if (s == null) {
            errorMsg = "Cannot find scene";
            } else {
        s.remove();
        }
    }
    if (errorMsg != null) {
            try { deleteSceneResult.put("error", errorMsg); } catch (JSONException je) {}
        }
        Wire ses = session;
        if (ses != null) {
            ses.send("deleteSceneResponse", deleteSceneResult);
        }
    }

    /**
     * Lists id, name and type of each unit with level control; group and groupName are added only
     * when the group id is positive and the model finds that cell.
     */
    void getLuminaires(Telegram telegram) {
        JSONArray luminaires = new JSONArray();
        JSONObject result = new JSONObject();
        try {
            for (Unit unit : model.copyUnits()) {
                if (unit.hasLevelControl()) {
                    JSONObject luminaire = new JSONObject();
                    luminaire.put("id", unit.getDeviceId());
                    luminaire.put("name", unit.name());
                    luminaire.put("type", unit.getType());
                    if (unit.getGroupId() > 0) {
                        Cell cell = model.findCellById(unit.getGroupId());
                        if (cell != null) {
                            luminaire.put("group", unit.getGroupId());
                            luminaire.put("groupName", cell.name());
                        }
                    }
                    luminaires.put(luminaire);
                }
            }
            result.put("result", luminaires);
        } catch (JSONException je) {}
        Wire ses = session;
        if (ses != null) {
            ses.send("getLuminairesResponse", result);
        }
    }

    /**
     * Only scenes whose site scene id is 0 are listed.
     */
    void getScenes(Telegram telegram) {
        JSONArray scenes = new JSONArray();
        JSONObject result = new JSONObject();
        try {
            for (Scene2 scene : model.getSceneList()) {
                if (scene.getSiteSceneId() == 0) {
                    scenes.put(scene.toJson(false));
                }
            }
            result.put("result", scenes);
        } catch (JSONException je) {}
        Wire ses = session;
        if (ses != null) {
            ses.send("getScenesResponse", result);
        }
    }

    /**
     * With no wire this does nothing, so a second call is ignored; model events stop before the
     * wire closes.
     */
    public void close() {
        if (session != null) {
            CasaLog.info(this + " close " + model.name());
            model.removeListener(this);
            session.closeWire();
            session = null;
            unitStates.clear();
        }
    }

    @Override
    public void onMessage(Telegram telegram, Wire wire) {
        // Null telegrams or wires and methods without a handler are ignored with no log and no
        // reply.
        if (telegram == null || wire == null)
            return;
        CommandHandler handler = handlers.get(telegram.getMethod());
        if (handler != null) {
            CasaLog.info(this + " received " + telegram);
            handler.handle(telegram);
        }
    }

    @Override
    public void onOpened(Wire wire) {
        // Clearing the snapshots first makes storeUnitState treat every unit as changed, so each
        // unit's state reaches the new wire.
        if (wire == session) {
            unitStates.clear();
            for (Unit unit : model.copyUnits()) {
                // sends the unit's current state to the backend as unitChanged
                onUnitChanged(unit);
            }
        }
    }

    @Override
    public void onParameterValueChanged(ParamValue paramValue) {
        Unit unit = paramValue.getUnitRef();
        // If building the payload fails, the error is logged and nothing is sent.
        if (session != null && unit.getOwner() == model) {
            JSONObject args = new JSONObject();
            try {
                args.put("unit", unit.getDeviceId());
                args.put("tag", paramValue.getTag());
                args.put("value", paramValue.getValue());
            } catch (JSONException e) {
                CasaLog.error(this + " parameterValueChanged: " + e, e);
                return;
            }
            session.send("parameterChanged", args);
        }
    }

    public void onIdle() {
    }

    /**
     * Creates and initializes a Wire to the backend
     */
    public void open() {
        // Opens at most one wire, and only with a stream and a network id. The wire has its
        // listener before it opens, as a stream whose socket is open sends open (onOpened) at once.
        if (session == null && cloudStream != null && model.getId() != null) {
            CasaLog.info(this + " open " + model.name());

            session = new Wire(cloudStream, model, WireType.WireTypeBackend);
            session.setListener(this);
            cloudStream.openWire(session);
            // From here until close() the model's events reach this gateway, and they are only
            // forwarded while session is set.
            model.addListener(this);
        }
    }

    @Override
    public void onUnitChanged(Unit unit) {
        if (session != null && unit != null && unit.getOwner() == model) {
            UnitSnapshot unitState = new UnitSnapshot(unit);
            // There's an edge case where the details has changed, but the unit state hasn't
            // Here we ensure that both have been sent if anything has changed
            UnitDetails details = unit.getDetails();  // can legitimately be null
            boolean hasDetailsChanged = details != null && details.takeChanged();
            // storeUnitState runs first on every call, so the snapshot is recorded even when only
            // details changed; details are put in the payload only when they report a change,
            // otherwise null is passed.
            if (storeUnitState(unitState) || hasDetailsChanged) {
                session.send("unitChanged", unitState.asPayload(hasDetailsChanged ? details : null));
            }
        }
    }

    /**
     * Lamp state changes are dispatched as unitStateWasChanged: they go to the backend as any
     * other unit change.
     */
    @Override
    public void onUnitStateChanged(Unit unit) {
        onUnitChanged(unit);
    }

    @Override
    public String toString() {
        // Serves as the prefix of this class's log lines.
        return "BackendGateway: ";
    }

    /**
     * Each value in handlers is one of these; a handler gets only the telegram and reaches the
     * network through the gateway it was built with.
     */
    interface CommandHandler {
        void handle(Telegram telegram);
    }

    /**
     * Every value except LOGGING_DISABLED is a distinct power of two, so flags combine by bitwise
     * OR without overlap, e.g. LOG_SENSORS | LOG_SENSORS_LUX = 2 | 1024 = 1026.
     */
    public enum LogFlag {
        LOGGING_DISABLED(0),
        LOGGING_ENABLED(1),
        LOG_SENSORS(2),
        LOG_DETAILS(4),
        LOG_CONTROLS(8),
        LOG_SYSTEM_EVENTS(16),
        LOG_ENERGY(32),
        LOG_DALI_DATA(64),
        LOG_EXTENDED(128),
        LOG_SENSORS_DEVICE(256),
        LOG_SENSORS_PRESENCE(512),
        LOG_SENSORS_LUX(1024),
        LOG_SENSORS_LEVEL(2048),
        LOG_SENSORS_TEMPERATURE(4096),
        LOG_SENSORS_UNIT_CONDITION(8192),
        LOG_CONTROL_DIMMERS(65536),
        LOG_CONTROL_LEVEL_AVG(131072),
        LOG_CONTROL_ON(262144),
        LOG_CONTROL_CHANNELS(524288),
        LOG_CONTROL_INPUTS(1048576),
        LOG_CONTROL_EVENTS(2097152),
        LOG_CONTROL_AUTOMATION(4194304),
        LOG_CONTROL_MANUAL(8388608),
        LOG_SYSTEM_RESUME_AUTOMATION(16777216),
        LOG_SYSTEM_UNIT_ONLINE(33554432),
        LOG_SYSTEM_UNIT_PAIRED(67108864),
        LOG_SYSTEM_CONFIG_CHANGED(134217728),
        LOG_SYSTEM_FW_UPDATE(268435456),
        LOG_SYSTEM_FAILURES(536870912);

        private int value;

        LogFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
