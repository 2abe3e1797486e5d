/*
 * A plain white fixture control that adds no fields to the base control. It supplies only its
 * label, its type string "white", a single slider layout and its control type.
 */
package veldenia.ambi.model;

import veldenia.regent.R;

import veldenia.ambi.util.DataReader;

import org.json.JSONObject;

public class WhiteControl extends FixtureControl {

    public WhiteControl(DataReader dr) {
        super(dr);
    }

    public WhiteControl(JSONObject obj) {
        super(obj);
    }

    @Override
    public String getDefaultLabel() {
        return getLabel("control_white", R.string.control_white);
    }

    @Override
    public String getType() {
        return "white";
    }

    @Override
    public int[] getLayouts() {
        // One slider, whereas the colour controls use two sliders plus a colour picker.
        return new int[] { R.layout.device_control_slider };
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeWhite;
    }
}
