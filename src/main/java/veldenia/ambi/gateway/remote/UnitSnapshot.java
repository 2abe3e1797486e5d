/*
 * Captures a unit's reported fields at construction, so two snapshots can be compared with equals
 * to detect a change. asPayload renders them under the same keys that
 * RemoteFrontend.handleUnitChanged reads: unit, state as hex, scene, online, on, priority and
 * condition. A null unit leaves every field 0 or false and the state null.
 */
package veldenia.ambi.gateway.remote;

import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitDetails;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

class UnitSnapshot {
    private boolean online;
    private boolean on;
    private int condition;
    private int priority;
    private State state;
    private int unit;
    private int scene;

    public UnitSnapshot(Unit unit) {
        if (unit != null) {
            this.unit = unit.getDeviceId();
            this.state = unit.getState();
            this.scene = unit.getScene();
            this.online = unit.isOnline();
            this.on = unit.isOn();
            this.priority = unit.getControlPriority();
            this.condition = unit.getCondition();
        }
    }

    public int getUnit() {
        return unit;
    }

    /**
     * The state key is left out when there is no state, and details are added only when given. A
     * JSON failure is logged and the partly filled payload is still returned.
     */
    public JSONObject asPayload(UnitDetails details) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("unit", this.unit);

            if (this.state != null) {
                payload.put("state", this.state.toHex());
            }

            payload.put("scene", this.scene);
            payload.put("online", this.online);
            payload.put("on", this.on);
            payload.put("priority", this.priority);
            payload.put("condition", this.condition);

            if (details != null) {
                payload.put("details", details.toJson());
            }
        } catch (JSONException e) {
            CasaLog.error(this + " asPayload " + e, e);
        }

        return payload;
    }

    /**
     * Two snapshots are equal only if all seven captured fields match, with the states compared
     * null-safely.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof UnitSnapshot)) {
            return false;
        }

        UnitSnapshot that = (UnitSnapshot) obj;

        return this.unit == that.unit && UiUtils.equalsNullSafe(this.state, that.state) && this.scene == that.scene && this.online == that.online && this.on == that.on && this.priority == that.priority && this.condition == that.condition;
    }
}
