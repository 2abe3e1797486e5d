/*
 * A read-only presence control built from a packet or from JSON. The packet constructor reads a
 * size byte and skips the payload length held in its low five bits; for example, 0x23 skips 3
 * bytes.
 */
package veldenia.ambi.model;

import java.io.IOException;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

import org.json.JSONObject;

public class PresenceControl extends FixtureControl {

    public PresenceControl(DataReader reader) {
        super(reader);
        try {
            byte size = reader.readByte();
            final int l = size & 0x1F;
            reader.mark( 0);
            reader.reset();
            reader.skip(l);
        } catch (IOException e) {
            // A read failure is only logged, and the control is still constructed.
            CasaLog.error("LuxFixtureControl from packet failed", e);
        }
    }

    public PresenceControl(JSONObject p) {
        super(p);
    }

    @Override
    String getDefaultLabel() {
        return "Presence";
    }

    @Override
    String getType() {
        return "presence";
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypePresence;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
