/*
 * Pairs a fixture unit with the state that unit takes in a scene. fromJson resolves the unit by id
 * in a given network and parses the state from hex. toJson writes the unit's device id and the
 * state back as hex, optionally passed through the fixture's maskState first. getLevel derives an
 * integer level from the stored state.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneMember {
    private final Unit fixture;
    private State state;

    public SceneMember(Unit fixture, State state) {
        this.fixture = fixture;
        this.state = state;
    }

    public static SceneMember fromJson(JSONObject json, Network2 network) {
        if (json != null) {
            int unitId = json.optInt("unit");
            String stateString = json.optString("state", null);
            Unit fixture = network.findUnitById(unitId);
            State state = State.fromHex(stateString);
            // Returns null rather than a partial member when findUnitById or State.fromHex yields
            // null; a missing "unit" key looks up id 0.
            if (!(fixture == null || state == null)) {
                return new SceneMember(fixture, state);
            }
        }
        return null;
    }

    public SceneMember copy() {
        // The copy refers to the same Unit and State objects as this member.
        return new SceneMember(this.fixture, this.state);
    }

    public JSONObject toJson(boolean masked) {
        JSONObject json = new JSONObject();
        try {
            json.put("unit", this.fixture.getDeviceId());
            State data = this.state;
            if (masked) {
                data = this.fixture.getFixture().maskState(this.state);
            }
            String stateString = "";
            // A null state, or a null result from masking, is written as an empty string.
            if (data != null) {
                stateString = data.toHex();
            }
            json.put("state", stateString);
        } catch (JSONException e) {
            CasaLog.error("failed to export schene member " + this, e);
        }
        return json;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getLevel() {
        Fixture fixture = this.fixture.getFixture();
        FixtureControl dimmer = fixture.getDimmerControl();
        // Without a dimmer control the level counts as full (1.0). With one, the dimmer's packed
        // value from this state is normalized, and applyWhiteBalance turns that float into the
        // returned int.
        float level = dimmer != null ? dimmer.toNormalized((int) dimmer.packValue(this.state)) : 1.0f;
        return fixture.applyWhiteBalance(this.state, this.fixture, level);
    }

    public State getState() {
        return this.state;
    }

    public Unit getFixture() {
        return this.fixture;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SceneMember)) {
            return false;
        }
        SceneMember member = (SceneMember) object;
        // Units are compared by identity and states by value through isEqual.
        return this.fixture == member.fixture && UiUtils.isEqual(this.state, member.state);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SceneMember:").append(this.fixture.getOwner().name());
        b.append(":").append(this.fixture.getDeviceId());
        b.append(":").append(this.state);
        return b.toString();
    }
}
