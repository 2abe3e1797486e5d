/*
 * A scene stores a named state for one unit, with a cycle flag and a position, and converts to and
 * from JSON. Changes to name, state or cycle are reported through the unit's markChanged: true is
 * passed for state and cycle, false for name. Nothing is reported while no unit is set. pushState
 * sends the effective state, which falls back to the fixture's default when the stored state does
 * not fit.
 */
package veldenia.ambi.model;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Scene extends FixtureComposite {

    private String name;
    private final Network2 network;
    private Unit unit;
    private State state;
    private boolean cycle;
    private int position;

    public Scene(Network2 network) {
        this.network = network;
    }

    public JSONObject toJson(boolean reduce) {
        JSONObject o = new JSONObject();
        try {
            Unit u = getUnit();
            Fixture f = u != null ? u.getFixture() : null;
            // With reduce set and a fixture known, the exported state is masked by the fixture;
            // the stored field itself stays unchanged.
            State state = reduce && f != null ? f.maskState(this.state) : this.state;
            o.put("name", this.name);
            o.put("cycle", cycle);
            // A null state is passed as null, which JSONObject.put treats as removing the key.
            o.put("state", state != null ? state.toHex() : null);
        } catch (JSONException e) {
            CasaLog.error("export failed for " + this, e);
        }
        return o;
    }

    public void setState(State state) {
        // UiUtils.isEqual keeps the unit from being marked when an equal state is set again.
        if (!UiUtils.isEqual(state, this.state)) {
            this.state = state;
            Unit u = getUnit();
            if (u != null) {
                u.markChanged(true, false);
            }
        }
    }

    /**
     * Assigning the unit reports nothing; only later setters mark it changed.
     */
    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public void setName(String name) {
        if (!UiUtils.isEqual(name, this.name)) {
            this.name = name;
            Unit u = getUnit();
            if (u != null) {
                u.markChanged(false, false);
            }
        }
    }

    /**
     * Loading assigns fields directly and does not mark the unit changed.
     */
    public void load(JSONObject o) {
        if (o != null) {
            this.name = o.optString("name", null);
            cycle = o.optBoolean("cycle");
            state = State.fromHex(o.optString("state", null));
        }
    }

    public void setCycle(boolean cycle) {
        if (cycle != this.cycle) {
            this.cycle = cycle;
            Unit u = getUnit();
            if (u != null) {
                u.markChanged(true, false);
            }
        }
    }

    public boolean isLinkable() {
        return false;
    }

    public void setPosition(int pos) {
        this.position = pos;
    }

    @Override
    public List<Unit> getUnits() {
        // Adds this scene's own unit after the units collected by the composite.
        List<Unit> units = super.getUnits();
        units.add(getUnit());
        return units;
    }

    public void pushState() {
        Unit u = getUnit();
        if (u != null) {
            u.setState(getEffectiveState());
        }
    }

    public boolean isCycle() {
        return cycle;
    }

    public State getEffectiveState() {
        Unit u = getUnit();
        Fixture f = u != null ? u.getFixture() : null;
        // The fixture's default state is used when the fixture is loaded and the stored state is
        // null or has the wrong size, such as size 3 where the fixture expects 4; otherwise the
        // stored state is returned, possibly null.
        return (u != null && f != null && f.isLoaded() &&
                (state == null || state.size() != f.getStateLength())) ?
                f.defaultState() : state;
    }

    public int position() {
        return position;
    }

    public Unit getUnit() {
        return unit;
    }

    public String name() {
        if (unit != null) {
            Network2 o = unit.getOwner();
            Casa activity = o != null ? o.getActivity() : null;
            if (activity != null && name != null) {
                // The name is looked up as a string resource id and passed, together with the raw
                // name, to the unit for formatting; without an activity or name the raw name is
                // returned.
                int resId = activity.getResources().getIdentifier(name, "string", "veldenia.regent");
                return unit.formatValue(name, resId, activity);
            }
        }
        return name;
    }

}
