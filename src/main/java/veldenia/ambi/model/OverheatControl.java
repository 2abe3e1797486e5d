/*
 * A read-only FixtureControl of type "overheat" that reports an overheat indicator, labelled
 * through the control_overheat string. Its raw value is used as is, and getLevel turns the value
 * packed for a State into a TemperatureStatus by ordinal.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.DataReader;
import veldenia.regent.R;

import org.json.JSONObject;

public class OverheatControl extends FixtureControl {

    public OverheatControl(DataReader reader) {
        super(reader);
    }

    public OverheatControl(JSONObject obj) {
        super(obj);
    }

    @Override
    public float toNormalized(int value) {
        // No scaling: a raw 2 becomes 2.0f.
        return value;
    }

    public TemperatureStatus getLevel(State state) {
        return TemperatureStatus.fromOrdinal((int)packValue(state));
    }

    @Override
    public String getDefaultLabel() {
        return getLabel("control_overheat", R.string.control_overheat);
    }

    @Override
    public String getType() {
        return "overheat";
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeOverheatIndicator;
    }
}
