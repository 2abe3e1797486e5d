/*
 * Pairs a parameter tag with its text value for one unit and converts it to and from JSON under
 * the keys "tag" and "value".
 */
package veldenia.ambi.model;

import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

public class ParamValue {
    private final Unit unitRef;
    private final int tag;
    private String value;

    public ParamValue(Unit unit, int tag, String value) {
        this.unitRef = unit;
        this.tag = tag;
        this.value = value;
    }

    /**
     * Returns null for a null json; a missing tag reads as 0 and a missing value as null, and the
     * value is passed through trimToNull.
     */
    public static ParamValue fromJson(JSONObject json, Unit unit) {
        ParamValue result = null;
        if (json != null) {
            int tag = json.optInt("tag");
            String value = UiUtils.trimToNull(json.optString("value", null));
            result = new ParamValue(unit, tag, value);
        }
        return result;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("tag", tag);
            // org.json removes the key when the value is null, so an unset value is left out and
            // reads back as null.
            json.put("value", UiUtils.trimToNull(value));
        } catch (JSONException e) {
            CasaLog.error(this + "export failed " + e, e);
        }
        return json;
    }

    public String toString() {
        // The trailing ": " lets this string prefix log messages, as toJson does.
        return "Param(tag=" + getTag() + ", value=" + getValue() + "): ";
    }

    public int getTag() {
        return tag;
    }

    public Unit getUnitRef() {
        return unitRef;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
