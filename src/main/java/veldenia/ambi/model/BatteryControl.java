/*
 * A read-only fixture control for a battery whose one piece of logic maps a raw value to a
 * fraction between 0 and 1 through a fixed eleven-entry table.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.DataReader;
import veldenia.regent.R;

import org.json.JSONObject;

public class BatteryControl extends FixtureControl {

    public BatteryControl(DataReader data) {
        super(data);
    }

    public BatteryControl(JSONObject json) {
        super(json);
    }

    /**
     * Zero returns 0 before any clamping; other values are clamped to 139..203 and rounded onto
     * table positions. For example, 203 gives index 0 and 1.00, 171 gives (32 / 64) * 10 = 5 and
     * 0.57, and 100 is raised to 139, giving index 10 and 0.01.
     */
    public float getLevelFromValue(int value) {
        if (value == 0) {
            return 0.0f;
        }
        if (value > 203) {
            value = 203;
        } else if (value < 139) {
            value = 139;
        }
        int index = Math.min(10, Math.max(0, Math.round(((203.0f - ((float) value)) / 64.0f) * 10.0f)));
        return ((float) new int[]{100, 96, 88, 79, 68, 57, 46, 35, 24, 12, 1}[index]) / 100.0f;
    }

    @Override
    public String getDefaultLabel() {
        return getLabel("control_battery", R.string.control_battery);
    }

    @Override
    public String getType() {
        return "battery";
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeBattery;
    }
}
