/*
 * Describes one button of a fixture profile: its index, a raw name, and the profile used to
 * resolve that name for display. It is built from a packet reader or from JSON. It exports only
 * the raw name, so the index and profile must be supplied again on import.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.CasaLog;

import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.util.DataReader;

public class ButtonConfig {
    private int index;
    private String name;
    private Fixture profile;

    private ButtonConfig() { }

    ButtonConfig(int index, String name, Fixture profile) {
        this.index = index;
        this.name = name;
        this.profile = profile;
    }

    /**
     * A read failure is logged and leaves the name null, so the config is still returned.
     */
    public static ButtonConfig importFromPacket(DataReader reader, int index, Fixture profile) {
        ButtonConfig btnConfig = new ButtonConfig();
        btnConfig.index = index;
        btnConfig.profile = profile;
        try {
            btnConfig.name = reader.readString();
        } catch (Exception ex) {
            CasaLog.error("ButtonConfig.importFromPacket " + ex, ex);
        }
        return btnConfig;
    }

    public static ButtonConfig fromJson(JSONObject root, int index, Fixture profile) {
        ButtonConfig config = new ButtonConfig();
        config.index = index;
        config.profile = profile;
        if (root != null) {
            // A missing name key gives null.
            config.name = root.optString("name", null);
        }
        return config;
    }

    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("name", name);
        } catch(JSONException ex) {
            CasaLog.error(this + " export " + ex, ex);
        }
        return root;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Resolved through the profile on every call, so the profile must be non-null even when the
     * name is null.
     */
    public String getName() {
        return profile.resolveString(name);
    }

    @Override
    public String toString() {
        return "ButtonConfig(index=" + getIndex() + ", name=" + getName() + ")";
    }
}
