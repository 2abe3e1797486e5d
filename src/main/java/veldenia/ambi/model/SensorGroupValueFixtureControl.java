/*
 * Holds one value slot shared by the sensors of a group. Its packet and JSON parsing matches the
 * sensor group marker. readSensorGroupValue finds the marker before it, reads which sensor is
 * active, and scales the raw value with that sensor's toValue.
 */
package veldenia.ambi.model;

import java.io.IOException;
import java.util.List;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

import org.json.JSONObject;

public class SensorGroupValueFixtureControl extends FixtureControl {

    public SensorGroupValueFixtureControl(DataReader reader) {
        super(reader);
        try {
            int headerLength = reader.readByte() & 0x1f;
            reader.readBytes(headerLength);
        } catch (IOException e) {
            CasaLog.error("SensorGroupValueFixtureControl from packet failed", e);
        }
    }

    public SensorGroupValueFixtureControl(JSONObject json) {
        super(json);
    }

    double readSensorGroupValue(State state, FixtureControl[] sensorControls) {

        List<FixtureControl> controls = getOrCreateAttributes().getControls();
        int endIndex = controls.indexOf(this);

        // The expected layout is the group marker, then sensors 1 to N, then this control. An
        // index of 0 or less, including -1 when this control is not in the list, skips straight to
        // the fallback.
        if (endIndex > 0) {
            // search backwards for the sensor group this value belongs to
            int i = endIndex - 1;
            while (i >= 0 && controls.get(i).getControlType() != FixtureControlType.FixtureControlTypeSensorGroup) {
                i--;
            }

            if (i >= 0) {
                FixtureControl sensorGroupControl = controls.get(i);
                int sensorIndex = (int)sensorGroupControl.packValue(state);

                // Counts the sensors between the marker and this control: a marker at 2 and this
                // control at 6 give 3.
                int count = endIndex - i - 1;

                // The sensor index is 1-based: with the marker at 2, index 2 picks control 4. An
                // index of 0 or one above the count returns 0.
                if (sensorIndex > 0 && sensorIndex <= count) {

                    long val = packValue(state);

                    CasaLog.info(this + " sensorindex=" + sensorIndex + " count=" + count + " endIndex=" + endIndex + " value=" + val);

                    // Every control between the marker and this one is expected to be a
                    // SensorFixtureControl; any other control here makes the cast throw
                    // ClassCastException.
                    SensorFixtureControl sensor = (SensorFixtureControl)controls.get(i+sensorIndex);

                    // The first array slot is an out parameter and receives the chosen sensor, or
                    // null when none applies.
                    if (sensorControls != null && sensorControls.length > 0) {
                        sensorControls[0] = sensor;
                    }

                    return sensor.toValue(val);
                }
            }
        }

        if (sensorControls != null && sensorControls.length > 0) {
            sensorControls[0] = null;
        }

        return 0;
    }

    @Override
    String getDefaultLabel() {
        return "Sensor Group Value";
    }

    @Override
    String getType() {
        return "sensorgroupvalue";
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeSensorGroupValue;
    }
}
