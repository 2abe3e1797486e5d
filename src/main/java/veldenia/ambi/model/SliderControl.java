/*
 * A slider fixture control with integer and float bounds, a unit string and a flags word. It is
 * read from a length-prefixed binary block or from JSON and written back to JSON. The flags give
 * the channel count and whether the slider is switchable, and the span between the bounds picks
 * the display number format.
 */
package veldenia.ambi.model;

import veldenia.regent.R;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SliderControl extends FixtureControl {
    private int flags;
    private float maxFloat;
    private float minFloat;
    private int max;
    private int min;
    private String unit;

    /**
     * The low 5 bits of the first byte give the block length, 0 to 31. The reader is marked after
     * that byte, the fields are read, then it returns to the mark and skips the full length so
     * unread trailing bytes are passed over. If the first read fails, length stays -1 and no block
     * is skipped.
     */
    SliderControl(DataReader dataReader) {
        super(dataReader);
        int length = -1;
        try {
            length = dataReader.readByte() & 31;
            dataReader.mark(0);
            this.flags = dataReader.readVarint32();
            this.min = dataReader.readZigZagInt();
            this.max = dataReader.readZigZagInt();
            this.minFloat = (float) this.min;
            this.maxFloat = (float) this.max;
            this.unit = dataReader.readString();
            dataReader.reset();
            dataReader.skip(length);
        } catch (IOException e) {
            CasaLog.error("SliderFixtureControl from packet failed", (Throwable) e);
            if (length >= 0) {
                dataReader.skipBlockFromMark(length);
            }
        }
    }

    /**
     * "minf" and "maxf", when present, override the integer bounds, and the integers become their
     * casts toward zero: minf -2.7 gives min -2. toJson writes only the integer bounds.
     */
    SliderControl(JSONObject jSONObject) {
        super(jSONObject);
        this.flags = jSONObject.optInt("flags");
        this.min = jSONObject.optInt("min");
        if (jSONObject.has("minf")) {
            this.minFloat = (float) jSONObject.optDouble("minf");
            this.min = (int) this.minFloat;
        } else {
            this.minFloat = (float) this.min;
        }
        this.max = jSONObject.optInt("max");
        if (jSONObject.has("maxf")) {
            this.maxFloat = (float) jSONObject.optDouble("maxf");
            this.max = (int) this.maxFloat;
        } else {
            this.maxFloat = (float) this.max;
        }
        this.unit = jSONObject.optString("unit");
    }

    /**
     * Shifts the flags right by the index offset and masks the result to get the channel count.
     */
    public int getChannelCount() {
        return (this.flags >> AttributeFlag.AttributeFlagIndexOffset.getValue()) & AttributeFlag.AttributeFlagIndexMask.getValue();
    }

    String getDefaultLabel() {
        return "slider";
    }

    /**
     * True when the Dimmed flag bit is set.
     */
    boolean isSwitchable() {
        return (AttributeFlag.AttributeFlagDimmed.getValue() & this.flags) != 0;
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("flags", this.flags);
            json.put("min", this.min);
            json.put("max", this.max);
            json.put("unit", this.unit);
        } catch (JSONException e) {
            CasaLog.error("failed to export details for control " + this, (Throwable) e);
        }
        return json;
    }

    String getType() {
        return "slider";
    }

    /**
     * Picks decimals from the bounds' span: a span of 1 gives "%.3f", 10 gives "%.2f", 100 gives
     * "%.1f" and 1000 gives "%.0f". A span of exactly 2 already falls into "%.2f".
     */
    public String getDescription() {
        float range = getMaxFloat() - getMinFloat();
        return range < 2.0f ? "%.3f" : range < 25.0f ? "%.2f" : range < 255.0f ? "%.1f" : "%.0f";
    }

    public int[] getLayouts() {
        return new int[]{R.layout.device_control_slider};
    }

    public String getName() {
        return getLabel(super.getName(), 0);
    }

    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeSlider;
    }

    public float getMaxFloat() {
        return this.maxFloat;
    }

    public float getMinFloat() {
        return this.minFloat;
    }

    public String getUnitText() {
        return getLabel(this.unit, 0);
    }
}
