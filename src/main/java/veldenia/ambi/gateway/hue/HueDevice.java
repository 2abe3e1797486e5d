/*
 * One light behind a Hue bridge, exposed to the app as a GatewayBase. Outgoing changes go through
 * applyUpdate, which builds pendingState and posts a DeviceUpdateTask on the domain handler so
 * sends are spaced out. Incoming bridge descriptions go through applyDescription, which picks a
 * fixture profile and pushes changed state to the bound Unit. pendingState and lastUpdate are
 * shared with DeviceUpdateTask, and while a state is pending incoming states are held back so a
 * bridge reply cannot overwrite a local change not yet sent.
 */
package veldenia.ambi.gateway.hue;

import veldenia.ambi.connection.GatewayBase;
import veldenia.ambi.model.ControlPriority;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;

import org.json.JSONException;
import org.json.JSONObject;

public class HueDevice extends GatewayBase {

    public HueDevice(HueGateway gateway, int id) {
        super(null);
        this.gateway = gateway;
        deviceId = id;
        state = new HueState();
    }

    @Override
    public Network2 getNetworkInfo() {
        return gateway.getNetwork();
    }

    /**
     * Missing model or type are written as nil; a JSON error is logged and the partly filled
     * object is still returned.
     */
    public JSONObject buildDiagnostics() {
        JSONObject j = new JSONObject();
        try {
            j.put("id", deviceId);
            j.put("model", modelId != null ? modelId : "nil");
            j.put("type", typeName != null ? typeName : "nil");
            j.put("reachable", isReachable());
            j.put("state", state.toJson());
        } catch (JSONException e) {
            CasaLog.error(this +" buildDiagnostics "+ e, e);
        }
        return j;
    }

    public void applyUpdate(State data, Scene2 scene) {
        if (data == null) return;

        // Only an update arriving with nothing pending schedules a task; later ones replace
        // pendingState and go out with that same task.
        boolean schedule = pendingState == null;
        // The pending state is rebuilt from a copy of the current state plus this update's data.
        HueState next = state.copy();
        next.readFrom(data, profile);
        pendingState = next;

        if (schedule) {
            // Example: if the last send was 150 ms ago the task is delayed 250 ms; after 400 ms or
            // more it runs with no delay.
            long dt = System.currentTimeMillis() - lastUpdate;
            getNetworkInfo().getDomain().getHandler().postDelayed(new DeviceUpdateTask(this), (dt < 400) ? 400 - dt : 0);
        }
    }

    /*
     * Override GatewayBase methods
     */

    @Override
    public String name() {
        return deviceName;
    }
    @Override
    public Unit getNetwork() {
        return unit;
    }
    @Override
    public Fixture getScene() {
        return profile;
    }
    public int getDeviceId() {
        return deviceId;
    }
    @Override
    public boolean isActive() {
        return false;
    }
    @Override
    public boolean isSynchronized() {
        return false;
    }
    public boolean isReachable() { return state.isReachable(); }
    /**
     * Rebinding the same unit does nothing; a new non-null unit supplies its fixture as profile
     * and is given the device's current state at once.
     */
    public void setLuminaire(Unit luminaire) {
        if (luminaire == unit) return;
        unit = luminaire;
        if (unit != null) {
            profile = unit.getFixture();
            unit.setStateFromAir(state.writeTo(profile), unit.getScene(), state.isReachable(),
                    true, ControlPriority.ControlPriorityUndefined.getValue(), 0);
        }
    }

    /**
     * Reads name, model and type from a bridge light description, with null for missing keys; the
     * profile is chosen only when none is set yet.
     */
    public void applyDescription(JSONObject data) {
        deviceName = data.optString("name", null);
        modelId = data.optString("modelid", null);
        typeName = data.optString("type", null);

        if (profile == null) {
            /* Translate model ID or type to a profile */
            Domain d = gateway.getConnector().getDomain();
            // Profile lookup tries the model id, then the type name, and finally falls back to
            // getOrLoadFixture(1).
            profile = d.getFixtureByKey(modelId);
            if (profile == null) {
                profile = d.getFixtureByKey(typeName);
                if (profile == null) {
                    profile = d.getOrLoadFixture(1);
                }
            }
        }

        HueState hs = new HueState();
        hs.loadFromJson(data.optJSONObject("state"));

        // With a unit bound and nothing pending, only a state that differs from the current one is
        // pushed to the unit.
        if (unit != null) {
            if (pendingState == null) {
                if (!hs.equals(state)) {
                    state = hs;
                    unit.setStateFromAir(state.writeTo(profile), unit.getScene(), state.isReachable(),
                            true, ControlPriority.ControlPriorityUndefined.getValue(), 0);
                }
            } else if (hs.equals(pendingState) || System.currentTimeMillis() - lastUpdate > 7000) {
                pendingState = null;
            }
        } else if (pendingState == null) {
            state = hs;
        }
    }

    @Override
    public String toString() {
        return "HueDevice<name=" + name() + ", id=" + deviceId + ", state=" + state + ">";
    }

    final HueGateway gateway;
    private final int deviceId;

    private HueState state;
    /**
     * Next state to send; set by applyUpdate, cleared by DeviceUpdateTask after sending and by
     * applyDescription once confirmed or timed out.
     */
    HueState pendingState;
    /**
     * Time in ms of the last send, used for the 400 ms spacing and the 7000 ms pending timeout.
     */
    long lastUpdate;

    /**
     * Fixture used to convert between HueState and the unit's state; applyDescription does not
     * replace it once set.
     */
    private Fixture profile;
    private String modelId;
    private String deviceName;
    private String typeName;
}
