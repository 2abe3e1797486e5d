/*
 * Reads a button control from a binary packet or from JSON, keeps its packed flags and label, and
 * writes both back in toJson. The channel count is a bit field taken out of the flags. The control
 * always reports itself as read-only.
 */
package veldenia.ambi.model;

import java.io.IOException;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonFixtureControl extends FixtureControl {

    private int flags;
    private String buttonLabel;

    ButtonFixtureControl(DataReader reader) {
        super(reader);
        // Stays -1 until the header byte has been read, so the catch block knows whether there is
        // a block length to skip.
        int headerLength = -1;
        try {
            // The low 5 bits give the block length, from 0 to 31 bytes; for example a header byte
            // of 0x2A gives 10.
            headerLength = reader.readByte() & 0x1f;
            reader.mark(0);
            flags = reader.readVarint32(); // flags
            // The two varints after the flags are read only to move past them to the label string.
            reader.readVarint32();
            reader.readVarint32();
            buttonLabel = reader.readString();
            // Going back to the mark and skipping the declared length leaves the reader at the end
            // of the block, even if the block holds more bytes than the fields read here.
            reader.reset();
            reader.skip(headerLength);
        } catch (IOException e) {
            CasaLog.error("ButtonFixtureControl from packet failed", e);
            // If the header byte itself failed to read, no length is known and nothing is skipped.
            if (headerLength >= 0) {
                reader.skipBlockFromMark(headerLength);
            }
        }
    }

    ButtonFixtureControl(JSONObject json) {
        super(json);
        // A missing "flags" key gives 0, and a missing "buttonLabel" key leaves the label null
        // rather than empty.
        flags = json.optInt("flags");
        buttonLabel = json.optString("buttonLabel", null);
    }

    @Override
    public String getSubtype() {
        return getLabel(buttonLabel, 0);
    }

    @Override
    public int getChannelCount() {
        // Shifts the flags right by the index offset and masks the result, so only that bit field
        // counts as the channel count.
        return (flags >> AttributeFlag.AttributeFlagIndexOffset.getValue()) & AttributeFlag.AttributeFlagIndexMask.getValue();
    }

    @Override
    String getDefaultLabel() {
        return "button";
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.put("flags", flags);
            json.put("buttonLabel", buttonLabel);
        } catch (JSONException e) {
            CasaLog.error("failed to export details for control " + this, e);
        }

        return json;
    }

    @Override
    String getType() {
        return "button";
    }

    @Override
    public String getName() {
        return getLabel(super.getName(), 0);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeButton;
    }
}
