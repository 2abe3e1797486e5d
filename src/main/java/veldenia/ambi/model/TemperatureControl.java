package veldenia.ambi.model;

import veldenia.regent.R;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Colour temperature control: the raw value 0..mask runs linearly from getMinValue() to
 * getMaxValue() Kelvin. For example, 2700..6500 K in 8 bits puts 4600 K at 128.
 */
public class TemperatureControl extends FixtureControl {

    private int min;
    private int max;

    public TemperatureControl(DataReader reader) {
        super(reader);
        try {
            int length = reader.readByte() & 0x1f;
            reader.mark(0);
            min = reader.readVarint32();
            max = reader.readVarint32();
            reader.reset();
            reader.skip(length);
        } catch (IOException e) {
            CasaLog.error("TemperatureControl from packet failed", e);
        }
        setDefaultRange();
    }

    public TemperatureControl(JSONObject json) {
        super(json);
        min = json.optInt("min");
        max = json.optInt("max");
        setDefaultRange();
    }

    /**
     * A missing or empty range reads as 2700..6500 K.
     */
    private void setDefaultRange() {
        if (max <= min) {
            min = 2700;
            max = 6500;
        }
    }

    public int getMinValue() {
        return min;
    }

    public int getMaxValue() {
        return max;
    }

    /**
     * Kelvin to the raw value; temperatures outside the range are clamped to it.
     */
    public int toLevel(int kelvin) {
        int k = Math.max(min, Math.min(max, kelvin));
        return Math.round((float) (k - min) / (float) (max - min) * getMask());
    }

    /**
     * Raw value to Kelvin, the inverse of toLevel up to rounding.
     */
    public int fromLevel(int level) {
        long mask = getMask();
        return mask > 0 ? Math.round(min + (float) level / (float) mask * (max - min)) : min;
    }

    @Override
    public String getDefaultLabel() {
        return getLabel("control_temperature", R.string.control_temperature);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("min", min);
            json.put("max", max);
        } catch (JSONException e) {
            CasaLog.error("failed to export details for control " + this, e);
        }
        return json;
    }

    @Override
    public String getType() {
        return "temperature";
    }

    @Override
    public int[] getLayouts() {
        return new int[] { R.layout.device_control_slider };
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeColorTemperature;
    }
}
