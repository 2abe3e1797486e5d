/*
 * A value with a label that a parameter offers as a choice, read from and written to the "options"
 * JSON array of a Parameter; as an ActionTarget it is named by its label resolved through the
 * owning fixture, with no image and type 0.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

public class ParameterOption implements ActionTarget {
    private final Fixture owner;

    private String value;
    private String label;

    private ParameterOption(final Fixture owner) {
        this.owner = owner;
    }

    public String toString() {
        return "ParameterOption(label-" + label + ", value=" + value + "): ";
    }

    /**
     * Absent keys leave value or label null; both pass through trimToNull.
     */
    private static ParameterOption fromJson(JSONObject json, Fixture unit) {
        ParameterOption result = new ParameterOption(unit);
        if (json != null) {
            result.value = UiUtils.trimToNull(json.optString("value", null));
            result.label = UiUtils.trimToNull(json.optString("label", null));
        }
        return result;
    }

    /**
     * A null or empty array gives an empty list, and entries that are not JSON objects are
     * skipped.
     */
    static List<ParameterOption> fromJsonArray(JSONArray json, Fixture unit) {
        List<ParameterOption> result = new ArrayList<>();
        if ((json != null) && (json.length() > 0)) {
            for (int i = 0; i < json.length(); ++i) {
                JSONObject co = json.optJSONObject(i);
                if (co != null) {
                    result.add(fromJson(co, unit));
                }
            }
        }
        return result;
    }

    /**
     * A null or empty list gives an empty array.
     */
    static JSONArray toJsonArray(List<ParameterOption> list) {
        JSONArray jsonArray = new JSONArray();
        if ((list != null) && (list.size() > 0)) {
            for (ParameterOption opt : list) {
                jsonArray.put(opt.toJson());
            }
        }
        return jsonArray;
    }

    /**
     * org.json drops null values, so unset fields are left out; a JSONException is logged and the
     * partial object returned.
     */
    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("value", UiUtils.trimToNull(value));
            json.put("label", UiUtils.trimToNull(label));
        } catch (JSONException e) {
            CasaLog.error(this + "export " + e, e);
        }
        return json;
    }

    @Override
    public String getLabel() {
        return value;
    }

    public String getDisplayLabel() {
        return owner.resolveString(label);
    }

    @Override
    public Bitmap getImage() {
        return null;
    }

    @Override
    public String name() {
        return getDisplayLabel();
    }

    @Override
    public int getType() {
        return 0;
    }

    public String getValue() {
        return value;
    }
}
