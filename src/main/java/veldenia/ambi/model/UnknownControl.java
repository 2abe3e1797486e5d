/*
 * A fixture control of an unrecognised type, built either from a packet or from exported JSON. It
 * keeps only a read-only flag, taken from the packet's size byte or from the JSON readonly field.
 * toJson writes that flag back on top of the parent's fields.
 */
package veldenia.ambi.model;

import java.io.IOException;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

import org.json.JSONException;
import org.json.JSONObject;

public class UnknownControl extends FixtureControl {

    private boolean readonly;

    /**
     * Constructor for instance from packet.
     *
     * @param reader input source
     */
    public UnknownControl(DataReader reader) {
        super(reader);

        try {
            byte size = reader.readByte();
            // The size byte packs a flag and a length: bit 0x80 marks read-only and the low five
            // bits give the payload length, so 0x83 is read-only with 3 bytes to skip.
            final int l = size & 0xFF;

            if ((l & 0x80) != 0) {
                readonly = true;
            }

            reader.readBytes(l & 0x1F); // skip whatever
        } catch (IOException e) {
            CasaLog.error(this + " unknown fixture " + e, e);
        }
    }

    /**
     * Constructor for instance from export.
     *  @param p properties
     */
    public UnknownControl(JSONObject p) {
        super(p);
        // A missing readonly field defaults to false.
        readonly = p.optBoolean("readonly", false);
    }

    @Override
    String getDefaultLabel() {
        return "???";
    }

    @Override
    public JSONObject toJson() {
        JSONObject p = super.toJson();
        try {
            p.put("readonly", readonly);
        } catch (JSONException e) {
            CasaLog.error(this + " export " + e, e);
        }
        return p;
    }

    @Override
    String getType() {
        return "unknown";
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeUnknown;
    }

    @Override
    public boolean isReadOnly() {
        return readonly;
    }
}
