/*
 * A fixture control for choosing the colour source, built by the parent constructors from either a
 * binary reader or JSON. It reports the type string "colorsource" and its own control-type
 * constant.
 */
package veldenia.ambi.model;

import veldenia.regent.R;

import veldenia.ambi.util.DataReader;

import org.json.JSONObject;

public class ColorSourceControl extends FixtureControl {
    public ColorSourceControl(DataReader dataReader) {
        super(dataReader);
    }

    public ColorSourceControl(JSONObject jSONObject) {
        super(jSONObject);
    }

    public String getDefaultLabel() {
        return getLabel("control_colorSource", R.string.control_colorSource);
    }

    public String getType() {
        return "colorsource";
    }

    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeColorSource;
    }
}
