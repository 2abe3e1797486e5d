/*
 * Marks the start of a sensor group in a fixture's control list. From a packet it reads the 5-bit
 * header length and consumes that many bytes without using them; from JSON only the base fields
 * apply. SensorGroupValueFixtureControl searches backwards for this type and reads its packed
 * value as the index of the active sensor.
 */
package veldenia.ambi.model;

import java.io.IOException;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

import org.json.JSONObject;

public class SensorGroupFixtureControl extends FixtureControl {

    public SensorGroupFixtureControl(DataReader reader) {
        super(reader);

        try {
            int headerLength = reader.readByte() & 0x1f;
            reader.readBytes(headerLength);
        } catch (IOException e) {
            CasaLog.error("SensorGroupFixtureControl from packet failed", e);
        }
    }

    public SensorGroupFixtureControl(JSONObject json) {
        super(json);
    }

    @Override
    String getDefaultLabel() {
        return "Sensor Group";
    }

    @Override
    String getType() {
        return "sensorgroup";
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeSensorGroup;
    }
}
