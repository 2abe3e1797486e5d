/*
 * A push-button fixture control that adds a flags word and an optional button label to the base
 * control data. It can be built from a binary descriptor or from JSON, and toJson writes the same
 * two fields back under the keys the JSON constructor reads. The channel count comes from a bit
 * field inside flags.
 */
package veldenia.ambi.model;

import java.io.IOException;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonControl extends FixtureControl {

    private int flags;
    private String buttonLabel;

    ButtonControl(DataReader dr) {
        super(dr);

        // Starts at -1 so the catch block can tell whether the length byte itself was read.
        int descriptorSize = -1;
        try {
            // Only the low five bits hold the descriptor length, so the length is 0 to 31 bytes.
            descriptorSize = dr.readByte() & 0x1f;
            // Resetting to this mark and then skipping the full length leaves the reader just past
            // the descriptor. Any bytes after the flags and label are therefore passed over.
            dr.mark(0);
            flags = dr.readVarint32();
            buttonLabel = dr.readString();
            dr.reset();
            dr.skip(descriptorSize);
        } catch (IOException ex) {
            CasaLog.error("ButtonFixtureControl from packet failed", ex);
            // If the length byte was never read, the size is unknown and nothing is skipped.
            if (descriptorSize >= 0) {
                dr.skipBlockFromMark(descriptorSize);
            }
        }
    }

    ButtonControl(JSONObject casaObject) {
        super(casaObject);

        // A missing "flags" gives 0, and a missing "buttonLabel" leaves the label null instead of
        // an empty string.
        flags = casaObject.optInt("flags");
        buttonLabel = casaObject.optString("buttonLabel", null);
    }

    @Override
    public String getSubtype() {
        return getLabel(buttonLabel, 0);
    }

    @Override
    public int getChannelCount() {
        // Shifts flags right by the index offset and masks the result, so only that bit field
        // counts toward the channel count.
        return (flags >> FixtureControl.AttributeFlag.AttributeFlagIndexOffset.getValue())
                & FixtureControl.AttributeFlag.AttributeFlagIndexMask.getValue();
    }

    @Override
    String getDefaultLabel() {
        return "pushButton";
    }

    @Override
    public JSONObject toJson() {
        JSONObject casaObject = super.toJson();
        try {
            casaObject.put("flags", flags);
            casaObject.put("buttonLabel", buttonLabel);
        } catch (JSONException e) {
            CasaLog.error("failed to export details for control " + this, e);
        }
        return casaObject;
    }

    @Override
    String getType() {
        return "pushbutton";
    }

    @Override
    public String getName() {
        return getLabel(super.getName(), 0);
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypePushButton;
    }
}
