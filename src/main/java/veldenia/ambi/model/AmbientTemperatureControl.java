/*
 * Read-only fixture control for ambient temperature, built from a DataReader or a JSON object by
 * the FixtureControl constructors. It reports the type string "ambienttemperature" and the
 * FixtureControlTypeAmbientTemperature control type, and takes its label from getLabel with the
 * key control_ambientTemperature and the matching string resource.
 */
package veldenia.ambi.model;

import veldenia.regent.R;

import veldenia.ambi.util.DataReader;

import org.json.JSONObject;

public class AmbientTemperatureControl extends FixtureControl {

	public AmbientTemperatureControl(DataReader reader) {
        super(reader);
	}

	public AmbientTemperatureControl(JSONObject json) {
		super(json);
	}

	@Override
	public String getDefaultLabel() {
		return getLabel("control_ambientTemperature", R.string.control_ambientTemperature);
	}

	@Override
	public String getType() {
		return "ambienttemperature";
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public FixtureControlType getControlType() {
		return FixtureControlType.FixtureControlTypeAmbientTemperature;
	}

}
