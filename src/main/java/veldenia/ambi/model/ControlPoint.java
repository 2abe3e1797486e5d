/*
 * A graph point stored as PointF coordinates that the graph-view library can read as a data point.
 * It also round-trips through JSON under "x" and "y" keys and can be copied.
 */
package veldenia.ambi.model;

import android.graphics.PointF;

import veldenia.ambi.util.CasaLog;

import com.jjoe64.graphview.series.DataPointInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlPoint extends PointF implements DataPointInterface {
    public ControlPoint() {
    }

    public ControlPoint(float x, float y) {
        super(x, y);
    }

    /**
     * A null object or a missing key gives 0 for that coordinate, so fromJson(null) yields a point
     * at (0, 0).
     */
    public static ControlPoint fromJson(JSONObject jSONObject) {
        return new ControlPoint(jSONObject != null ? (float) jSONObject.optDouble("x", 0.0d) : 0.0f, jSONObject != null ? (float) jSONObject.optDouble("y", 0.0d) : 0.0f);
    }

    public ControlPoint copy() {
        return new ControlPoint(((PointF) this).x, ((PointF) this).y);
    }

    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("x", (double) ((PointF) this).x);
            jSONObject.put("y", (double) ((PointF) this).y);
        } catch (JSONException e) {
            CasaLog.error(this + " export:" + e, (Throwable) e);
        }
        return jSONObject;
    }

    public float getXValue() {
        return ((PointF) this).x;
    }

    public float getYValue() {
        return ((PointF) this).y;
    }

    /**
     * Equality is identity. Two points with the same coordinates are still unequal, so list
     * lookups and removals find only the exact instance.
     */
    public boolean equals(Object obj) {
        return this == obj;
    }

    public double getX() {
        return (double) ((PointF) this).x;
    }

    public double getY() {
        return (double) ((PointF) this).y;
    }

    public String toString() {
        return "ControlPoint(" + ((PointF) this).x + "," + ((PointF) this).y + "): ";
    }
}
