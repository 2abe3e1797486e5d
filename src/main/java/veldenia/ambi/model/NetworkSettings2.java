/*
 * Mutable holder of network-wide settings: a revision counter, payload size, saturation, three
 * unpair permissions, update permission and visibility options. The field defaults apply only to
 * freshly constructed objects, because fromJson overwrites every field. copy duplicates all
 * fields. equals compares every field except revision, so a copy whose revision was later bumped
 * still counts as equal.
 */
package veldenia.ambi.model;

import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.util.CasaLog;

public class NetworkSettings2 {
    /**
     * Starts at 1 and grows only through bumpRevision; copy and fromJson replace it.
     */
    private int revision = 1;
    private int payloadSize = 0x91;
    private float saturation = 60.0f;
    private boolean allowUnpair = true;
    private boolean allowFlickUnpair = true;
    private boolean allowAdminUnpair = true;
    private boolean allowUpdates = true;
    private boolean alwaysVisible = true;
    private int visibilityTime = 15;

    public void setSaturation(float value) {
        saturation = value;
    }

    public void setPayloadSize(int value) {
        payloadSize = value;
    }

    /**
     * Increments the revision and notifies the given network.
     */
    public void bumpRevision(Network2 network) {
        // Increments before comparing, so the limit callback fires on the step that reaches 2000
        // and on every later step. For example, 1999 becomes 2000, onRevisionLimit runs, then
        // onSettingsChanged runs as it does on every call.
        revision++;
        if(revision >= 2000) {
            network.onRevisionLimit();
        }
        network.onSettingsChanged();
    }

    public void setAllowAdminUnpair(boolean value) {
        allowAdminUnpair = value;
    }

    public boolean isAllowAdminUnpair() {
        return allowAdminUnpair;
    }

    public void setVisibilityTime(int value) {
        visibilityTime = value;
    }

    public void setAllowFlickUnpair(boolean value) {
        allowFlickUnpair = value;
    }

    public boolean isAllowFlickUnpair() {
        return allowFlickUnpair;
    }

    public void setAllowUnpair(boolean value) {
        allowUnpair = value;
    }

    public boolean isAllowUnpair() {
        return allowUnpair;
    }

    public void setAllowUpdates(boolean value) {
        allowUpdates = value;
    }

    public boolean isAllowUpdates() {
        return allowUpdates;
    }

    public void setAlwaysVisible(boolean value) {
        alwaysVisible = value;
    }

    public boolean isAlwaysVisible() {
        return alwaysVisible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NetworkSettings2)) {
            return false;
        }
        NetworkSettings2 v = (NetworkSettings2) o;
        if(saturation != v.saturation ||
            payloadSize != v.payloadSize ||
            allowUnpair != v.allowUnpair ||
            allowFlickUnpair != v.allowFlickUnpair ||
            allowAdminUnpair != v.allowAdminUnpair ||
            allowUpdates != v.allowUpdates ||
            alwaysVisible != v.alwaysVisible ||
            visibilityTime != v.visibilityTime) {
            return false;
        }
        return true;
    }

    public boolean allowsUnpair() {
        // False only when all three unpair permissions are off.
        return allowUnpair || allowFlickUnpair || allowAdminUnpair;
    }

    public NetworkSettings2 copy() {
        NetworkSettings2 copy = new NetworkSettings2();
        copy.revision = revision;
        copy.payloadSize = payloadSize;
        copy.saturation = saturation;
        copy.allowUnpair = allowUnpair;
        copy.allowFlickUnpair = allowFlickUnpair;
        copy.allowAdminUnpair = allowAdminUnpair;
        copy.allowUpdates = allowUpdates;
        copy.alwaysVisible = alwaysVisible;
        copy.visibilityTime = visibilityTime;
        return copy;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    public int getRevision() {
        return revision;
    }

    public float getSaturation() {
        return saturation;
    }

    public int getVisibilityTime() {
        return visibilityTime;
    }

    /**
     * Writes every field including revision, the same keys fromJson reads back.
     */
    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("revision", revision);
            root.put("payloadSize", payloadSize);
            root.put("saturation", saturation);
            root.put("allowUnpair", allowUnpair);
            root.put("allowFlickUnpair", allowFlickUnpair);
            root.put("allowAdminUnpair", allowAdminUnpair);
            root.put("allowUpdates", allowUpdates);
            root.put("alwaysVisible", alwaysVisible);
            root.put("visibilityTime", visibilityTime);
        } catch(JSONException ex) {
            CasaLog.error(this + " export: " + ex, ex);
        }
        return root;
    }

    public static NetworkSettings2 fromJson(JSONObject root) {
        // A null root gives null rather than default settings.
        if (root == null) {
            return null;
        }
        NetworkSettings2 settings = new NetworkSettings2();
        // org.json opt defaults apply to missing keys: 0 for ints and false for booleans, not the
        // constructor defaults.
        settings.revision = root.optInt("revision");
        settings.payloadSize = root.optInt("payloadSize");
        // optDouble yields NaN for a missing key, so saturation becomes NaN in that case.
        settings.saturation = (float) root.optDouble("saturation");
        settings.allowUnpair = root.optBoolean("allowUnpair");
        settings.allowFlickUnpair = root.optBoolean("allowFlickUnpair");
        settings.allowAdminUnpair = root.optBoolean("allowAdminUnpair");
        settings.allowUpdates = root.optBoolean("allowUpdates");
        settings.alwaysVisible = root.optBoolean("alwaysVisible");
        settings.visibilityTime = root.optInt("visibilityTime");
        return settings;
    }
}
