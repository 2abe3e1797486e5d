/*
 * A read-only lux control that adds a maximum value to the base fixture control. The maximum is
 * read from a packet or from the JSON key "max" and written back by toJson, and 2000 is used when
 * the stored value is 0.
 */
package veldenia.ambi.model;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

public class LuxFixtureControl extends FixtureControl {

    private int maxValue;

    public LuxFixtureControl(DataReader dataReader) {
        super(dataReader);

        try {
            // The low five bits give the length of the extra data. The reader is marked, the
            // varint maximum read, then reset and skipped by that length, so it always ends after
            // the block. For example, 0x23 gives a length of 3.
            int mark = dataReader.readByte() & 0x1f;
            dataReader.mark(0);
            maxValue = dataReader.readVarint32();

            if (maxValue == 0) {
                maxValue = 2000;
            }

            dataReader.reset();
            dataReader.skip(mark);
        } catch (IOException e) {
            CasaLog.error("LuxFixtureControl from packet failed", e);
        }
    }

    public LuxFixtureControl(JSONObject jsonObject) {
        super(jsonObject);

        maxValue = jsonObject.optInt("max", 0);
        if (maxValue == 0) {
            maxValue = 2000;
        }
    }

    @Override
    String getDefaultLabel() {
        return "Lux";
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();

        try {
            jsonObject.put("max", maxValue);
        } catch (JSONException e) {
            CasaLog.error("failed to export details of control " + this, e);
        }

        return jsonObject;
    }

    @Override
    String getType() {
        return "lux";
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeLux;
    }
}
