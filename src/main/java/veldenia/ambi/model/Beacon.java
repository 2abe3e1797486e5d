/*
 * Holds one beacon's settings: identifier string, major and minor numbers, transmit power,
 * measured power, an enabled flag and a linked scene. JSON carries only the scene id, so
 * resolveScene must run with a Network2 before getScene returns a scene. setScene keeps that id in
 * step with the scene object, and toJson writes the id back. merge derives an edited copy from a
 * base and a partial update.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Beacon {

    private boolean enabled;
    private int major;
    private int minor;
    private BeaconTxPower txPower = BeaconTxPower.BeaconTxPowerUndefined;
    private int measuredPower;
    private String uuid;
    private Scene2 scene;
    private int sceneId;

    /**
     * Works on a copy, so neither argument changes. Both power fields are reset, so toJson omits
     * them. From b it takes only a positive major or minor and a non-null scene, and it sets them
     * through the clamping setters: base 5/7 merged with b 0/70000 gives major 5, minor 65535.
     */
    public static Beacon merge(Beacon a, Beacon b) {
        a = a.copy();
        a.setTxPower(BeaconTxPower.BeaconTxPowerUndefined);
        a.setMeasuredPower(0);
        if (b.getMajor() > 0) a.setMajor(b.getMajor());
        if (b.getMinor() > 0) a.setMinor(b.getMinor());
        if (b.getScene() != null) a.setScene(b.getScene());
        return a;
    }

    public static Beacon fromJson(JSONObject json) {
        if (json != null) {
            Beacon b = new Beacon();
            // Absent keys give null or 0. Values here bypass the setters' clamping, and scene
            // stays null until resolveScene runs.
            b.uuid = json.optString("uuid", null);
            b.major = json.optInt("major");
            b.minor = json.optInt("minor");
            b.measuredPower = json.optInt("power");
            // Reads the enum position: 0 or an absent key gives BeaconTxPowerUndefined, and a
            // number outside 0 to 8 throws ArrayIndexOutOfBoundsException.
            b.txPower = BeaconTxPower.values()[json.optInt("txPower", 0)];
            b.enabled = json.optBoolean("enabled");
            b.sceneId = json.optInt("scene", 0);
            return b;
        }
        return null;
    }

    public Beacon copy() {
        Beacon b = new Beacon();
        b.uuid = uuid;
        b.major = major;
        b.minor = minor;
        b.txPower = txPower;
        b.measuredPower = measuredPower;
        b.enabled = enabled;
        b.scene = scene;
        b.sceneId = sceneId;
        return b;
    }

    public void setMajor(int major) {
        // Only the upper bound applies: 0x10000 becomes 0xFFFF, and negative values are kept.
        if (major > 0xFFFF) {
            major = 0xFFFF;
        }
        this.major = major;
    }

    public void resolveScene(final Network2 network) {
        if (sceneId > 0 && network != null) {
            scene = network.findSceneById(sceneId);
        }
    }

    public void setScene(Scene2 scene) {
        this.scene = scene;
        // A null scene zeroes the id, so toJson then writes scene 0.
        sceneId = (this.scene != null) ? this.scene.getSceneId() : 0;
    }

    public void setTxPower(BeaconTxPower txPower) {
        this.txPower = txPower;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMeasuredPower(int measuredPower) {
        // Clamps to -127..128: 200 becomes 128 and -200 becomes -127.
        if (measuredPower > 128) {
            measuredPower = 128;
        } else if (measuredPower < -127) {
            measuredPower = -127;
        }
        this.measuredPower = measuredPower;
    }

    public JSONObject toJson() {
        final JSONObject out = new JSONObject();
        try {
            // Zero, null and undefined values are omitted, and fromJson reads an absent key back
            // as that same value. On a JSONException the error is logged and the partly filled
            // object is returned.
            if (uuid != null) out.put("uuid", uuid);
            if (major != 0) out.put("major", major);
            if (minor != 0) out.put("minor", minor);
            if (measuredPower != 0) out.put("power", measuredPower);
            if (txPower != BeaconTxPower.BeaconTxPowerUndefined) out.put("txPower", txPower.ordinal());
            out.put("enabled", enabled);
            out.put("scene", sceneId);

        } catch (JSONException e) {
            CasaLog.error(this + " export " + e, e);
        }
        return out;
    }

    public void setMinor(int minor) {
        if (minor > 0xFFFF) {
            minor = 0xFFFF;
        }
        this.minor = minor;
    }


    public int getMajor() {
        return major;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof Beacon)) {
            return false;
        }

        final Beacon other = (Beacon) obj;
        // Scenes are compared by id, so a resolved and an unresolved beacon with otherwise equal
        // fields match.
        return UiUtils.equal((Object) uuid, (Object) other.uuid) && major == other.major && minor == other.minor
                && measuredPower == other.measuredPower && txPower == other.txPower && enabled == other.enabled
                && sceneId == other.sceneId;
    }

    public Scene2 getScene() {
        return scene;
    }


    public BeaconTxPower getTxPower() {
        return txPower;
    }


    public String getUuid() {
        return uuid;
    }

    public byte[] getUuidBytes() {
        // Only the 36-character dashed form is decoded, with its dashes removed before
        // UiUtils.hexToBytes; null or any other length gives a new 16-byte array.
        return (uuid != null && uuid.length() == 36) ? UiUtils.hexToBytes(uuid.replace("-", "")) : new byte[16];
    }

    @Override
    public String toString() {
        return "Beacon: enabled=" + enabled
                + " uuid=" + uuid
                + " major=" + major
                + " minor=" + minor
                + " txPower=" + txPower
                + " measured=" + measuredPower
                + " scene=" + scene;
    }
}
