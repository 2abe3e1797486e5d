/*
 * A read-only fixture control that turns a packed state value into one of four ballast failure
 * statuses. getStatus reads the value with packValue, casts it to int and maps it through
 * fromIndex. The raw value also passes through toNormalized unchanged, so no scaling is applied to
 * it.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.DataReader;
import veldenia.regent.R;

import org.json.JSONObject;

public class BallastFailureControl extends FixtureControl {

    public enum BallastFailureStatus {
        BallastFailureStatusNormal,
        BallastFailureStatusCurrentLimit,
        BallastFailureStatusShortCircuit,
        BallastFailureStatusOpenCircuit;

        /**
         * Out-of-range indices fall back to the normal status instead of throwing: 2 gives the
         * short-circuit status, while -1 or 4 give normal.
         */
        static BallastFailureStatus fromIndex(int index) {
            if (index < 0 || index >= values().length) {
                return BallastFailureStatusNormal;
            }
            return values()[index];
        }
    }

    public BallastFailureControl(DataReader data) {
        super(data);
    }

    public BallastFailureControl(JSONObject json) {
        super(json);
    }

    @Override
    public float toNormalized(int value) {
        return value;
    }

    public BallastFailureStatus getStatus(State state) {
        return BallastFailureStatus.fromIndex((int)packValue(state));
    }

    @Override
    public String getDefaultLabel() {
        return getLabel("control_failure", R.string.control_failure);
    }

    @Override
    public String getType() {
        return "ballastfailure";
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeBallastFailureIndicator;
    }
}
