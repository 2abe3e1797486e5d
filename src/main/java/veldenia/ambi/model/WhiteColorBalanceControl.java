/*
 * A white colour balance fixture control. It reads no fields of its own from a binary descriptor:
 * it only moves the reader past that descriptor, and its JSON form is the base control's.
 */
package veldenia.ambi.model;

import veldenia.regent.R;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

import java.io.IOException;

import org.json.JSONObject;

public class WhiteColorBalanceControl extends FixtureControl {

    public WhiteColorBalanceControl(DataReader dr) {
        super(dr);

        try {
            // The low five bits give the descriptor length. Marking and resetting straight away
            // leaves the position unchanged, so the net effect is to skip that many bytes.
            int descriptorSize = dr.readByte() & 0x1f;
            dr.mark(0);
            dr.reset();
            dr.skip(descriptorSize);
        } catch (IOException ex) {
            // After a failed read, the position is not corrected, unlike in ButtonControl.
            CasaLog.error("WhiteColorBalanceFixtureControl from packet failed", ex);
        }
    }

    public WhiteColorBalanceControl(JSONObject obj) {
        super(obj);
    }

    @Override
    public String getDefaultLabel() {
        return getLabel("control_whiteColorBalance", R.string.control_whiteColorBalance);
    }

    @Override
    public String getType() {
        return "whitecolorbalance";
    }

    @Override
    public int[] getLayouts() {
        return new int[]{R.layout.device_control_slider};
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeWhiteColorBalance;
    }
}
