/*
 * Holds one Hue light's state as the bridge reports it, and converts it to and from the app's
 * fixture State. loadFromJson fills it from a bridge light object, and toJson writes the on,
 * brightness and colour fields back out. readFrom and writeTo go through the fixture's dimmer,
 * temperature, xy and colour-source controls, touching only the controls the fixture has.
 * Brightness runs 0 to 255, hue 0 to 65535 and saturation 0 to 255.
 */
package veldenia.ambi.gateway.hue;

import android.graphics.Color;
import android.graphics.PointF;

import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FixtureColorSource;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.State;
import veldenia.ambi.model.TemperatureControl;
import veldenia.ambi.model.XyControl;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HueState {
    private boolean reachable;
    private boolean on;
    private int brightness;
    /**
     * Decides which colour fields are meaningful: hue and saturation, x and y, or colour
     * temperature.
     */
    private FixtureColorSource colorMode;
    private float x;
    private float y;
    private int hue;
    private int saturation;
    private int colorTemperature;

    /**
     * Reciprocal scaled by one million, rounded. For example, 4000 gives 250 and 250 gives 4000.
     * Zero or negative input returns 3000.
     */
    private static int kelvinToMired(int k) {
        return k > 0 ? Math.round(1000000.0f / k) : 3000;
    }

    /**
     * The same reciprocal as kelvinToMired, so each undoes the other up to rounding. Zero or
     * negative input returns 333.
     */
    private static int miredToKelvin(int m) {
        return m > 0 ? Math.round(1000000.0f / m) : 333;
    }

    /**
     * "hs" maps to RGB and "xy" to XYB. "ct", null and any unknown string all fall back to
     * Temperature.
     */
    private static FixtureColorSource parseColorMode(String colormode) {
        if ("hs".equals(colormode)) {
            return FixtureColorSource.FixtureColorSourceRGB;
        }
        if ("xy".equals(colormode)) {
            return FixtureColorSource.FixtureColorSourceXYB;
        }
        if ("ct".equals(colormode)) {
            return FixtureColorSource.FixtureColorSourceTemperature;
        }
        return FixtureColorSource.FixtureColorSourceTemperature;
    }

    public HueState copy() {
        HueState res = new HueState();
        res.reachable = reachable;
        res.on = on;
        res.brightness = brightness;
        res.colorMode = colorMode;
        res.x = x;
        res.y = y;
        res.hue = hue;
        res.saturation = saturation;
        res.colorTemperature = colorTemperature;
        return res;
    }

    /**
     * Overwrites only the fields whose control exists on the fixture, leaving reachable, hue and
     * saturation untouched. A null fixture returns this unchanged.
     */
    public HueState readFrom(State state, Fixture fixture) {
        if (fixture == null) {
            return this;
        }
        FixtureControl dimmer = fixture.getDimmerControl();
        if (dimmer != null) {
            // The dimmer's normalized value is scaled to 0 to 255. For example, 0.5 gives
            // Math.round(127.5) = 128, and only a non-zero result counts as on.
            brightness = Math.round(255.0f * dimmer.toNormalized((int) dimmer.packValue(state)));
            on = brightness > 0;
        }
        TemperatureControl temp = fixture.getTemperatureControl();
        if (temp != null) {
            int l = (int) temp.packValue(state);
            // The temperature level is converted through fromLevel and then through the reciprocal
            // before it is stored.
            colorTemperature = miredToKelvin(temp.fromLevel(l));
        }
        XyControl color = fixture.getXyControl();
        if (color != null) {
            int l = (int) color.packValue(state);
            PointF xy = color.unpackXy(l);
            x = xy.x;
            y = xy.y;
        }
        FixtureControl mix = fixture.getColorSourceControl();
        if (mix != null) {
            int l = (int) mix.packValue(state);
            // The control's packed value is read as a FixtureColorSource index.
            colorMode = FixtureColorSource.fromIndex(l);
        }
        return this;
    }

    /**
     * Builds a fresh State sized for the fixture and writes one value per control the fixture has.
     * Returns null for a null fixture.
     */
    public State writeTo(Fixture fixture) {
        if (fixture == null) {
            return null;
        }
        State state = new State(fixture.getStateLength());
        FixtureControl dimmer = fixture.getDimmerControl();
        if (dimmer != null) {
            // An off light writes level 0 whatever its stored brightness.
            int l = on ? dimmer.fromNormalized(brightness / 255.0f) : 0;
            dimmer.writeData(l, state);
        }
        TemperatureControl temp = fixture.getTemperatureControl();
        if (temp != null) {
            int l = temp.toLevel(kelvinToMired(colorTemperature));
            temp.writeData(l, state);
        }
        FixtureColorSource mode = colorMode;
        XyControl color = fixture.getXyControl();
        if (color != null) {
            int l;
            if (colorMode == FixtureColorSource.FixtureColorSourceRGB) {
                // The bridge hue of 0 to 65535 is scaled to degrees. For example, 32768 gives
                // about 180.0, and saturation 255 gives 1.0, at full value.
                int rgb = Color.HSVToColor(new float[]{(360 * hue) / 65535.0f, saturation / 255.0f, 1.0f});
                // Convert to XY.
                PointF res = new PointF();
                UiUtils.rgbToXy(res, rgb, fixture.getGamut());
                l = color.packXy(res.x, res.y);
                // The colour was written as xy, so the colour-source control must record XYB
                // rather than RGB. Without an xy control the mode stays RGB.
                mode = FixtureColorSource.FixtureColorSourceXYB;
            } else {
                l = color.packXy(x, y);
            }
            color.writeData(l, state);
        }
        FixtureControl mix = fixture.getColorSourceControl();
        // Writes the mode's ordinal, which readFrom turns back with FixtureColorSource.fromIndex.
        if (mix != null && mode != null) {
            int l = mode.ordinal();
            mix.writeData(l, state);
        }
        return state;
    }

    /**
     * A null object resets every field, with colorMode set to Temperature. Otherwise on,
     * reachable, brightness and ct are always read, with missing keys becoming false or 0, while
     * hue and saturation, or x and y, change only when colormode selects them.
     */
    public void loadFromJson(JSONObject json) {
        if (json == null) {
            reachable = false;
            on = false;
            brightness = 0;
            colorMode = parseColorMode((String) null);
            x = 0.0f;
            y = 0.0f;
            hue = 0;
            saturation = 0;
            colorTemperature = 0;
        } else {
            on = json.optBoolean("on", false);
            reachable = json.optBoolean("reachable", false);
            brightness = json.optInt("bri", 0);
            colorTemperature = json.optInt("ct", 0);
            colorMode = parseColorMode(json.optString("colormode", null));
            switch (colorMode) {
                case FixtureColorSourceRGB: {
                    hue = json.optInt("hue", 0);
                    saturation = json.optInt("sat", 0);
                    break;
                }
                case FixtureColorSourceXYB: {
                    JSONArray xy = json.optJSONArray("xy");
                    if (xy != null) {
                        // Anything other than a two-element xy array resets the point to (0, 0).
                        if (xy.length() == 2) {
                            x = (float) xy.optDouble(0, 0.0);
                            y = (float) xy.optDouble(1, 0.0);
                        } else {
                            x = 0.0f;
                            y = 0.0f;
                        }
                    } else {
                        x = 0.0f;
                        y = 0.0f;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Only XYB is written as xy. Every other mode, including RGB and null, is written as ct with
     * colorTemperature, and reachable is never written.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("on", on);
            obj.put("bri", brightness);
            if (colorMode == FixtureColorSource.FixtureColorSourceXYB) {
                obj.put("colormode", "xy");
                JSONArray arr = new JSONArray();
                arr.put(x);
                arr.put(y);
                obj.put("xy", arr);
            } else {
                obj.put("colormode", "ct");
                obj.put("ct", colorTemperature);
            }
        } catch (JSONException e) {
            CasaLog.error("HueState: export got " + e, e);
        }
        return obj;
    }

    public boolean isReachable() {
        return reachable;
    }

    /**
     * Compares reachable, on, brightness and colour mode first, then only the fields that the mode
     * makes meaningful. A null mode falls back to comparing colour temperature.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof HueState) {
            HueState o = (HueState) obj;
            if (reachable != o.reachable || on != o.on || brightness != o.brightness || colorMode != o.colorMode) {
                return false;
            }
            if (colorMode == null) {
                return colorTemperature == o.colorTemperature;
            }
            switch (colorMode) {
                case FixtureColorSourceRGB: {
                    return (hue == o.hue) && (saturation == o.saturation);
                }
                case FixtureColorSourceXYB: {
                    // Points within 0.001 on each axis count as equal. For example, x values of
                    // 0.3000 and 0.3005 match.
                    return (Math.abs(x - o.x) < 0.001f) && (Math.abs(y - o.y) < 0.001f);
                }
                default: {
                    return colorTemperature == o.colorTemperature;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

}
