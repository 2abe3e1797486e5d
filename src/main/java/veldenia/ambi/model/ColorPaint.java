/*
 * Holds a hue and saturation pair for a Domain, with hue stored as a fraction of the colour wheel
 * from 0 to 1 rather than in degrees. It converts to an Android colour int at full brightness and
 * opacity. It reads either a packed colour or separate hue and sat values from JSON, but writes
 * back only hue and sat. setHueSatAndNotify makes the domain fire only when a value actually
 * changes.
 */
package veldenia.ambi.model;

import android.graphics.Color;

import veldenia.ambi.util.CasaLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorPaint {
    private final Domain domain;
    private float saturation;
    private float hue;

    public ColorPaint(Domain domain) {
        this.domain = domain;
    }

    public static ColorPaint fromJson(JSONObject obj, Domain domain) {
        ColorPaint instance = new ColorPaint(domain);
        if (obj.has("color")) {
            int color = obj.optInt("color");
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Degrees become a fraction, so a colour whose HSV hue is 180 stores hue 0.5; the
            // colour's brightness is discarded.
            instance.setHueSat(hsv[0] / 360.0f, hsv[1]);
        } else {
            // Without a packed colour, a missing hue or sat falls back to 0.
            instance.setHueSat((float) obj.optDouble("hue", 0.0), (float) obj.optDouble("sat", 0.0));
        }
        return instance;
    }

    private float[] toHsv() {
        // Value is fixed at 1, so every exported colour is at full brightness.
        return new float[]{this.hue * 360.0f, this.saturation, 1.0f};
    }

    public int toColor() {
        return Color.HSVToColor(255, toHsv());
    }

    public void setHueSat(float hue, float sat) {
        this.hue = hue;
        this.saturation = sat;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("hue", this.hue);
            obj.put("sat", this.saturation);
        } catch (JSONException e) {
            CasaLog.error("Paint.export " + e, e);
        }
        return obj;
    }

    public void setHueSatAndNotify(float hue, float sat) {
        if (hue != this.hue || sat != this.saturation) {
            setHueSat(hue, sat);
            this.domain.fire();
        }
    }

    public float[] getHueSat() {
        return new float[]{this.hue, this.saturation};
    }
}
