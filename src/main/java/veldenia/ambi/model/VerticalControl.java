/*
 * Slider control for the vertical axis. It supplies its label, layout, type string and control
 * type to FixtureControl and adds no state of its own.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.DataReader;
import veldenia.regent.R;

import org.json.JSONObject;

public class VerticalControl extends FixtureControl {

    public VerticalControl(DataReader reader) {
        super(reader);
    }

    public VerticalControl(JSONObject json) {
        super(json);
    }

    @Override
    public String getDefaultLabel() {
        // Uses the control_vertical resource, with the same getLabel lookup as the other controls.
        return getLabel("control_vertical", R.string.control_vertical);
    }

    @Override
    public int[] getLayouts() {
        return new int[] {R.layout.device_control_slider};
    }

    @Override
    public String getType() {
        // Type string for this control, distinct from the "dimmer" string returned by the other
        // slider control.
        return "vertical";
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeVertical;
    }

}
