/*
 * Describes one device parameter loaded from JSON (tag, value type, direction, bit length, bounds,
 * unit and options) and converts values between user text and the raw bytes of a State. encode and
 * decode mirror each other, applying the same bounds, offset and scaling per value type; clamp
 * pulls edited text into the bounds before encoding, and withUnit appends the display unit. Names
 * and unit labels are resolved through the owning Fixture.
 */
package veldenia.ambi.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

public class Parameter {
    private final Fixture owner;

    private int tag;
    private ParameterValueType valueType = ParameterValueType.ParameterValueTypeInteger;
    private ParameterDirection direction = ParameterDirection.ParameterDirectionWrite;
    private int length;
    private String name;
    private String unit;
    private String minValue;
    private String maxValue;
    private String value;
    private List<ParameterOption> options;

    /**
     * Parses decimal text, or 0x/0X hex through parseLongOrHex, as a double; null, empty or
     * unparseable text gives defaultValue. Hex is whole numbers only, and a failed hex parse
     * returns the default truncated to a long.
     */
    private static double parseDoubleOrHex(String str, double defaultValue) {
        try {
            if ((str != null) && (str.length() > 0)) {
                if (str.startsWith("0x") || str.startsWith("0X"))
                    return parseLongOrHex(str, (long) defaultValue);
                else
                    return Double.parseDouble(str);
            }
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    /**
     * Parses decimal or 0x-prefixed hex as a long, e.g. "0x1F" gives 31; null, empty, a bare "0x"
     * or unparseable text gives defaultValue.
     */
    private static long parseLongOrHex(String str, long defaultValue) {
        try {
            if ((str != null) && (str.length() > 0)) {
                if (str.startsWith("0x") || str.startsWith("0X"))
                    return Long.parseLong(str.substring(2), 16);
                else
                    return Long.parseLong(str);
            }
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        return "Parameter(" + tag + "," + name + "," + length + "): ";
    }

    /**
     * Absent keys give tag 0, length 0, the first ParameterValueType and ParameterDirection
     * constants (Integer and Write) and null strings; a null json leaves only these defaults and
     * an empty option list.
     */
    static Parameter fromJson(JSONObject json, Fixture unit) {
        Parameter result = new Parameter(unit);
        if (json != null) {
            result.tag = json.optInt("tag");
            // Both enums are stored as ordinals, so their constant order is part of the saved
            // format.
            result.valueType = ParameterValueType.values()[json.optInt("valueType", 0)];
            result.direction = ParameterDirection.values()[json.optInt("direction", 0)];
            result.length = json.optInt("length");
            result.name = json.optString("name", null);
            result.unit = json.optString("unit", null);
            result.minValue = UiUtils.trimToNull(json.optString("minValue", null));
            result.maxValue = UiUtils.trimToNull(json.optString("maxValue", null));
            result.value = UiUtils.trimToNull(json.optString("value", null));
            result.options = ParameterOption.fromJsonArray(json.optJSONArray("options"), unit);
        }
        return result;
    }

    private Parameter(final Fixture owner) {
        this.owner = owner;
        this.options = new ArrayList<>();
    }

    /**
     * Bits rounded up to whole bytes: 8 bits gives 1, 12 gives 2, 0 gives 0.
     */
    private int byteLength() {
        return (length + 7) / 8;
    }

    /**
     * Largest raw value in length bits, e.g. 255 for 8 bits; it is the default upper bound and the
     * full scale for floats.
     */
    private long maxRawValue() {
        return (1L << length) - 1;
    }

    private String unitLabel() {
        return owner.resolveString(unit);
    }

    /**
     * Any case that cannot produce a value ends in the empty State(0) at the bottom.
     */
    public State encode(String stringValue) {
        switch (valueType) {
            // Stored as the offset from the lower bound. Bounds default to 0 and maxRawValue and
            // are ordered, so reversed min and max work. Example: min "10", max "20", length 8,
            // text "25" clamps to 20 and encodes raw 10 in one byte; unparseable text encodes raw
            // 0.
            case ParameterValueTypeInteger: {
                long min = parseLongOrHex(minValue, 0L);
                long max = parseLongOrHex(maxValue, maxRawValue());
                long lowVal = Math.min(min, max);
                long highVal = Math.max(min, max);
                long val = parseLongOrHex(stringValue, lowVal);
                val = Math.min(Math.max(lowVal, val), highVal);
                long raw = val - lowVal;
                return new State(raw, byteLength());
            }
            // Clamps, offsets from the lower bound and scales the span onto 0..maxRawValue,
            // truncating. Example: length 8, min "0", max "100", text "50" gives 255 * 50 / 100 =
            // 127.5, stored as 127. Missing text parses as 0, then is clamped.
            case ParameterValueTypeFloat: {
                double normalized;
                final double normalizedRange = maxRawValue();
                double val = parseDoubleOrHex(stringValue, 0);
                double min = parseDoubleOrHex(minValue, 0);
                double max = parseDoubleOrHex(maxValue, normalizedRange);
                normalized = Math.min(Math.max(Math.min(min, max), val), Math.max(min, max)) - Math.min(min, max);
                long raw = (long) (normalizedRange * normalized / Math.abs(max - min));
                return new State(raw, byteLength());
            }
            // Always one byte, whatever the declared length; unparseable text gives 0.
            case ParameterValueTypeScene:
            case ParameterValueTypeGroup:{
                long raw = parseLongOrHex(stringValue, 0);
                return new State(raw, 1);
            }
            case ParameterValueTypeBinary: {
                byte[] bin = UiUtils.hexToBytes(stringValue);
                // A null from hexToBytes breaks to the empty State(0).
                if (bin != null)
                    return new State(bin);
                break;
            }
            // Keeps at most the first 8 characters, one byte each, keeping only the low 8 bits of
            // each char: "Lamp-12345" is stored as "Lamp-123".
            case ParameterValueTypeString: {
                if (stringValue != null) {
                    int len = Math.min(8, stringValue.length());
                    State state = new State(len);
                    for (int i = 0; i < len; ++i) {
                        state.setByte(i, (byte) stringValue.charAt(i));
                    }
                    return state;
                }
                break;
            }
            // Components are stored reversed, at most 8: "1.2.3" becomes bytes 3, 2, 1. A
            // component above 127 wraps in the byte cast, and a non-numeric one makes
            // Integer.parseInt throw NumberFormatException out of encode.
            case ParameterValueTypeVersion: {
                if (stringValue != null) {
                    String[] comps = stringValue.split("\\.");
                    int len = Math.min(8, comps.length);
                    State state = new State(len);
                    for (int i = 0; i < len; ++i) {
                        state.setByte(len - 1 - i, (byte) Integer.parseInt(comps[i]));
                    }
                    return state;
                }
                break;
            }
            default:
                break;
        }
        return new State(0);
    }

    public ParameterDirection getDirection() {
        return direction;
    }

    public String decode(final byte[] raw) {
        final State state = new State(raw);
        switch (valueType) {
            // Adds the lower bound back: with min "10", raw 5 gives "15". Unit "hex" pads to two
            // hex digits per byte (255 with length 12 gives "0x00FF"); unit "bits" appends the bit
            // pattern of the raw value, without the offset.
            case ParameterValueTypeInteger: {
                long min = parseLongOrHex(minValue, 0L);
                long max = parseLongOrHex(maxValue, maxRawValue());
                long lowVal = Math.min(min, max);
                long val = state.asLong() + lowVal;
                if ("hex".equals(unit)) {
                    return String.format(Locale.US, "0x%0" + (byteLength() * 2) + "X", val);
                } else if ("bits".equals(unit)) {
                    return String.format(Locale.US, "0x%0" + (byteLength() * 2) + "X | b`%s", val, UiUtils.formatBits(state.asLong(), length, true, (char) 0));
                } else {
                    return String.format(Locale.US, "%d", val);
                }
            }
            // Maps the raw value back over the span and adds the lower bound: length 8, min "0",
            // max "100", raw 127 gives 100 * 127 / 255 = "49.803922".
            case ParameterValueTypeFloat: {
                long rawVal = state.asLong();
                double min = parseDoubleOrHex(minValue, 0);
                double max = parseDoubleOrHex(maxValue, maxRawValue());
                double lowVal = Math.min(min, max);
                double range = Math.abs(max - min);
                double normalized = range * rawVal / (double) maxRawValue();
                normalized = lowVal + normalized;
                return String.format(Locale.US, "%f", normalized);
            }
            case ParameterValueTypeScene:
            case ParameterValueTypeGroup:
                return String.format(Locale.US, "%d", state.asLong());
            case ParameterValueTypeBinary:
                return state.toHex();
            // Reads byteLength bytes, so n characters need a length of 8 * n bits.
            case ParameterValueTypeString: {
                StringBuilder b = new StringBuilder(8);
                for (int i = 0, n = byteLength(); i < n; ++i) {
                    b.append((char) state.getByte(i));
                }
                return b.toString();
            }
            // Reads bytes from last to first, mirroring encode: bytes 3, 2, 1 with length 24 give
            // "1.2.3".
            case ParameterValueTypeVersion: {
                StringBuilder b = new StringBuilder(20);
                for (int i = 0, n = byteLength(); i < n; ++i) {
                    if (i > 0)
                        b.append(".");
                    b.append(String.format(Locale.US, "%d", state.getByte(n-1-i)));
                }
                return b.toString();
            }
            default:
                return "";
        }
    }

    /**
     * Appends the unit label to 'text'. The units "hex" and "bits" are already
     * rendered by the value formatter, and scene and group values get no unit.
     *
     * @param text The base text to render.
     * @return The given 'text' with the unit label added. If no unit should be
     * rendered, given 'text' is returned unchanged.
     */
    public String withUnit(String text) {
        if (!"hex".equals(unit) && !"bits".equals(unit)) {
            if (valueType != ParameterValueType.ParameterValueTypeScene && valueType != ParameterValueType.ParameterValueTypeGroup) {
                if ((unit != null) && (unit.length() > 0)) {
                    String label = unitLabel();
                    text = String.format("%s %s", text, label);
                }
            }
        }
        return text;
    }

    /**
     * Writes the keys fromJson reads; null strings are dropped by org.json and read back as null.
     * A JSONException is logged and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("tag", tag);
            json.put("valueType", valueType.ordinal());
            json.put("direction", direction.ordinal());
            json.put("length", length);
            json.put("name", UiUtils.trimToNull(name));
            json.put("unit", UiUtils.trimToNull(unit));
            json.put("minValue", UiUtils.trimToNull(minValue));
            json.put("maxValue", UiUtils.trimToNull(maxValue));
            json.put("value", UiUtils.trimToNull(value));
            json.put("options", ParameterOption.toJsonArray(options));
        } catch (JSONException e) {
            CasaLog.error(this + "export failed " + e, e);
        }
        return json;
    }

    public String getMaxValue() {
        return maxValue;
    }

    /**
     * Read-only parameters, in-range text and types other than integer and float come back
     * unchanged.
     */
    public String clamp(String newText) {
        if (direction == ParameterDirection.ParameterDirectionRead) {
            return newText;
        }

        switch (valueType) {
            // Out-of-range text becomes the bound string itself, keeping its notation: min "0x0A",
            // max "0x64", text "200" gives "0x64". The equality checks pick whichever string
            // produced the ordered bound; unparseable text parses as the lower bound and is
            // returned as is.
            case ParameterValueTypeInteger: {
                long min = parseLongOrHex(minValue, 0L);
                long max = parseLongOrHex(maxValue, maxRawValue());
                long lowVal = Math.min(min, max);
                long highVal = Math.max(min, max);
                long val = parseLongOrHex(newText, lowVal);
                if (val < lowVal) {
                    return lowVal == min ? minValue : maxValue;
                } else if (val > highVal) {
                    return highVal == max ? maxValue : minValue;
                }
                break;
            }

            // Unparseable text counts as 0, so it becomes minValue when min is above 0.
            case ParameterValueTypeFloat: {
                final double normalizedRange = maxRawValue();
                double val = parseDoubleOrHex(newText, 0);
                double min = parseDoubleOrHex(minValue, 0);
                double max = parseDoubleOrHex(maxValue, normalizedRange);
                if (val < min)
                    return minValue;
                else if (val > max)
                    return maxValue;
                break;
            }
        }

        return newText;
    }

    /**
     * First option whose value matches per UiUtils.safeEquals, or null.
     */
    public ParameterOption findOption(String val) {
        for (ParameterOption o : options) {
            if (UiUtils.safeEquals(o.getValue(), val))
                return o;
        }
        return null;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getName() {
        return owner.resolveString(name);
    }

    public List<ParameterOption> getOptions() {
        return options;
    }

    public int getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    public ParameterValueType getValueType() {
        return valueType;
    }
}
