/*
 * Holds a sensor's tolerance, sensitivity and calibration, with JSON import and export, copying,
 * value equality and packing into bytes. Defaults are tolerance 5, sensitivity 5 and calibration
 * 0, and fromJson uses the same defaults for absent keys.
 */
package veldenia.ambi.model;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;

public class SensorSettings {

    private float tolerance = 5;
    private float sensitivity = 5;
    private int calibration = 0;

    /**
     * A null json gives null, not a default instance.
     */
    public static SensorSettings fromJson(JSONObject json) {
        if (json != null) {
            SensorSettings result = new SensorSettings();
            result.sensitivity = (float) json.optDouble("sensitivity", 5);
            result.tolerance = (float) json.optDouble("tolerance", 5);
            result.calibration = json.optInt("calibration", 0);
            return result;
        }
        return null;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setTolerance(float tolerance) {
        this.tolerance = tolerance;
    }

    public int getCalibration() {
        return calibration;
    }

    public void setCalibration(int calibration) {
        this.calibration = calibration;
    }

    /**
     * All fields are primitives, so the copy shares no state with this instance.
     */
    public SensorSettings copy() {
        SensorSettings result = new SensorSettings();
        result.sensitivity = sensitivity;
        result.tolerance = tolerance;
        result.calibration = calibration;
        return result;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sensitivity", sensitivity);
            json.put("tolerance", tolerance);
            json.put("calibration", calibration);
        } catch (JSONException e) {
            CasaLog.error(this + " export " + e, e);
        }
        return json;
    }

    /**
     * Packs tolerance scaled 127 per 50 as a byte, tolerance scaled 200 per 50 as a short,
     * sensitivity times 10 as a short, the constant 60 as a short and calibration as an unsigned
     * byte. Defaults give 12 (127 * 0.1 = 12.7, truncated), 20, 50, 60, 0. An IOException is
     * printed and the bytes written so far are returned.
     */
    public byte[] toBytes() {
        ByteWriter w = new ByteWriter(16);
        int t = (int) (127f * (tolerance / 50f));
        try {
            w.writeByte(t);
            w.writeShort((int) (200f * (tolerance / 50f)));
            w.writeShort((int) (10 * sensitivity));
            w.writeShort(60);
            w.writeUnsignedByte(calibration);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return w.toByteArray();
    }

    public float getSensitivity() {
        return sensitivity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SensorSettings)) return false;
        SensorSettings that = (SensorSettings) o;
        // Compares the same three fields that hashCode combines.
        return this.sensitivity == that.sensitivity &&
                this.tolerance == that.tolerance &&
                this.calibration == that.calibration;
    }

    @Override
    public int hashCode() {
        int result = floatHash(sensitivity);
        result = 31 * result + floatHash(tolerance);
        result = 31 * result + calibration;
        return result;
    }

    private static int floatHash(float f) {
        // 0f and -0f compare equal with ==, so they must hash alike.
        return f == 0f ? 0 : Float.floatToIntBits(f);
    }

    public float getTolerance() {
        return tolerance;
    }
}
