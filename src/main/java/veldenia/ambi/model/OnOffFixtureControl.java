/*
 * Represents an on/off fixture control built either from JSON or from a binary reader, holding one
 * flags integer that toJson writes back and getChannelCount decodes.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.regent.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OnOffFixtureControl extends FixtureControl {

    private int flags;

    public OnOffFixtureControl(JSONObject jso) {
        super(jso);

        // A missing "flags" key leaves flags at 0.
        flags = jso.optInt("flags");
    }

    public OnOffFixtureControl(DataReader reader) {
        super(reader);

        try {
            // The low five bits of the first byte give how many bytes follow. flags is read from
            // the start of that span, then reset and skip move past the whole span however many
            // bytes the varint used. If reading fails, the error is logged and flags stays 0.
            int pos = (reader.readByte() & 0x1f);
            reader.mark(0);
            flags = reader.readVarint32();
            reader.reset();
            reader.skip(pos);

        } catch (IOException e) {
            CasaLog.error("SliderFixtureControl from packet failed", e);
        }

    }

    @Override
    public int getChannelCount() {
        // Extracts the bit field at AttributeFlagIndexOffset, masked by AttributeFlagIndexMask;
        // with flags at 0 the count is 0.
        return (flags >> AttributeFlag.AttributeFlagIndexOffset.getValue()) & AttributeFlag.AttributeFlagIndexMask.getValue();
    }

    @Override
    public String getDefaultLabel() {
        return getLabel("control_switch", R.string.control_switch);
    }

    @Override
    boolean isSwitchable() {
        return (flags & AttributeFlag.AttributeFlagDimmed.getValue()) != 0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jso = super.toJson();

        try {
            jso.put("flags", flags);
        } catch (JSONException e) {
            CasaLog.error("failed to export details for control " + this, e);
        }

        return jso;
    }

    @Override
    public String getType() {
        return "onoff";
    }

    @Override
    public String getName() {
        return getLabel(super.getName(), 0);
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeOnOff;
    }
}
