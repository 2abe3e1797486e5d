/*
 * Holds a numbered device public key as raw bytes plus a validity flag, and stores it to and
 * restores it from JSON. toPublicKey reads the bytes as the two halves of an elliptic-curve point
 * and builds a Java ECPublicKey on the curve parameters of another key.
 */
package veldenia.ambi.model;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceKey {

    private final int id;
    private final byte[] key;
    private final boolean valid;

    DeviceKey(int id, String key, boolean valid) {
        this(id, UiUtils.stringToBytes(key), valid);
    }

    public DeviceKey(int id, byte[] key, boolean valid) {
        this.id = id;
        this.key = key;
        this.valid = valid;
    }

    /**
     * Returns null for a null object, and missing fields become 0, an empty string or false.
     */
    public static DeviceKey fromJson(JSONObject object) {
        return object != null ?
                new DeviceKey(object.optInt("id"), object.optString("key"), object.optBoolean("valid")) :
                null;
    }

    public int getId() {
        return this.id;
    }

    public byte[] getKey() {
        return this.key;
    }

    /**
     * The given key supplies only the curve parameters. Returns null when either key is null or
     * when any step throws, after logging.
     */
    public ECPublicKey toPublicKey(ECPublicKey key) {
        try {
            if (key != null && this.key != null) {
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                // Each coordinate gets half the bytes, so 64 bytes give a 32-byte x and a 32-byte
                // y. With an odd length the last byte is dropped.
                byte[] x = new byte[this.key.length / 2];
                byte[] y = new byte[this.key.length / 2];
                System.arraycopy(this.key, 0, x, 0, x.length);
                System.arraycopy(this.key, x.length, y, 0, y.length);

                // The halves are reversed because BigInteger reads big-endian, so the stored
                // halves are treated as low byte first.
                UiUtils.reverseBytes(x, 0, x.length);
                UiUtils.reverseBytes(y, 0, y.length);

                // The signum 1 makes each coordinate non-negative even when its top byte has the
                // high bit set.
                ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
                ECPublicKeySpec spec = new ECPublicKeySpec(point, key.getParams());
                return (ECPublicKey)keyFactory.generatePublic(spec);
            }
        } catch (Exception ex) {
            CasaLog.error(this + "ecPublicKey " + ex, ex);
        }
        return null;
    }

    public boolean isValid() {
        return this.valid;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id);
            // The bytes are turned back into text with UiUtils.bytesToString, the counterpart of
            // stringToBytes used by the String constructor.
            json.put("key", UiUtils.bytesToString(this.key));
            json.put("valid", this.valid);
        } catch (JSONException ex) {
            CasaLog.error(this + " export failed " + ex, ex);
        }
        return json;
    }
}
