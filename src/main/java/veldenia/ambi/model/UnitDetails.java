/*
 * Keeps per-unit property maps keyed by a unit's or gateway's hex MAC address, cached in a static
 * map and backed by files named <key>.unit in a details folder under the domain's data directory.
 * of() looks up or loads an instance, while put, putNested and remove update the map and track
 * three flags. modified is set for any change, changed for keys not starting with '~', and
 * persistent once a key not ending in '~' changes. Keys starting with '~' are hidden and keys
 * ending in '~' are temporary; export leaves both out and loadProperties keeps both. Callers poll
 * takeChanged and consumeModified to react to edits.
 */
package veldenia.ambi.model;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for property values of a unit.
 */
public class UnitDetails {

    /**
     * Shared by all instances and created lazily by getCache; entries stay until clearCache runs.
     */
    private static Map<String, Object> cache;
    /**
     * Set by initCacheDir only when the folder exists or was created; while it is null, unitFile
     * returns null.
     */
    private static File cacheDir;
    private final Map<String, Object> properties;
    private final String key;
    private boolean changed;
    private boolean persistent;
    private boolean loaded;
    private boolean modified;
    /**
     * Set by consumeModified so that, while it stays true, no further ClearFlagTask is scheduled.
     */
    boolean saveScheduled;
    private Casa context;

    public UnitDetails(String key, Map<String, Object> data, Casa context) {
        this.context = context;
        this.key = key;
        // The given map is copied, so later changes to data do not affect this instance.
        properties = new java.util.HashMap<>();
        if (data != null) {
            properties.putAll(data);
        }
    }

    /**
     * Accepts anything keyOf understands; of() passes the key string itself.
     */
    private static UnitDetails lookupCached(Object item) {
        return (UnitDetails) getCache().get(keyOf(item));
    }

    public static UnitDetails of(Object item, Casa context) {
        String key = keyOf(item);
        // keyOf yields an empty string for items without a key, and only keys passing isNotEmpty
        // reach the cache.
        if (!UiUtils.isNotEmpty(key)) return null;
        UnitDetails result = lookupCached(key);
        if (result == null) {
            Map<String, Object> um = getCache();
            // A cache miss reads the unit file once and caches the result, even when the file
            // gives no data and the instance starts empty.
            result = UnitDetails.load(key, context);
            um.put(key, result);
        }
        return result;
    }

    private static File unitFile(String key, Casa context) {
        if (cacheDir == null) {
            initCacheDir(context);
        }
        // The key abc, for example, maps to abc.unit inside cacheDir; the result is null when the
        // folder or the key is missing.
        return cacheDir != null && key != null ? new File(cacheDir, key + ".unit") : null;
    }

    /**
     * Recursively converts parsed JSON: objects become maps, filling the given map or a new one,
     * and arrays whose first element is a Byte become byte[]; other arrays and values pass through
     * unchanged.
     */
    private Object importValue(Object item, Map<String, Object> properties) {
        if (item instanceof JSONObject) {
            JSONObject obj = (JSONObject) item;
            Map<String, Object> map = properties != null ? properties : new HashMap<String, Object>();
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = obj.opt(key);
                // Entries already present with a non-null value win, so an import never overwrites
                // a key that is already set.
                if (key != null && value != null && map.get(key) == null) {
                    map.put(key, importValue(value, null));
                }
            }
            item = map;
        } else if (item instanceof JSONArray) {
            JSONArray array = (JSONArray) item;
            if (array.length() > 0) {
                Object first = array.opt(0);
                if (first instanceof Byte) {
                    byte[] b = new byte[array.length()];
                    item = b;
                    for (int i = 0; i < b.length; i++) {
                        b[i] = ((Byte) array.opt(i)).byteValue();
                    }
                }
            }
        }
        return item;
    }

    /**
     * Unlike export, this keeps temporary keys and skips only hidden ones; byte arrays go through
     * UiUtils.bytesToJson and nested maps are converted recursively.
     */
    private JSONObject exportProperties(Map<String, Object> properties) {
        JSONObject o = new JSONObject();
        if (properties != null) {
            for (String key : properties.keySet()) {
                if (isHidden(key)) continue;
                Object item = properties.get(key);
                try {
                    if (item instanceof byte[]) {
                        item = UiUtils.bytesToJson((byte[]) item);
                    } else if (item instanceof Map) {
                        item = exportProperties((Map<String, Object>)item);
                    } else {
                        item = JSONObject.wrap(item);
                    }
                    o.put(key, item);
                } catch (JSONException e) {
                    CasaLog.error(this + " expportUnitProperties: " + e, e);
                }
            }
        }
        return o;
    }

    public static void clearCache() {
        getCache().clear();
    }

    /**
     * Writes only properties whose keys start with DALI to the unit file; no other key is saved
     * here.
     */
    public static void saveToLocalCache(UnitDetails item) {
        JSONObject data = item.dataWithPrefix("DALI");
        File f = item.getFile();
        UiUtils.writeJson(f, data);
        CasaLog.info("UnitDetails: saveToLocalCache: saved data=" + data);
    }

    public static void initCacheDir(Casa context) {
        File parent = new File(context.getDomain().getDataDirectory(), "details");
        // mkdir also fails when the folder already exists, so existence is checked as well;
        // cacheDir is set in both good cases.
        if (!parent.mkdir() && !parent.exists()) {
            CasaLog.info("path mkdir failed " + parent);
        } else {
            cacheDir = parent;
        }
    }

    /**
     * Reports a change when a non-null value differs from the old one, or when null removes an
     * existing key: old 5 and new 5 give false, while old 5 and new null remove the key and give
     * true. A null map or key does nothing.
     */
    private static boolean putProperty(Object value, String key, Map<String, Object> properties) {
        boolean changed = false;
        if (properties != null && key != null) {
            Object was = properties.get(key);
            if (value != null) {
                if (was == null || !UiUtils.isEqual(was, value)) {
                    changed = true;
                }
                properties.put(key, value);
            } else {
                properties.remove(key);
                if (was != null) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static UnitDetails load(String key, Casa context) {
        JSONObject data = UiUtils.readJson(unitFile(key, context));
        Map<String, Object> map = null;
        // Values are copied as parsed JSON values, without the conversion importValue applies.
        if (data != null && data.length() > 0) {
            map = new HashMap<>();
            JSONArray array = data.names();
            for (int i = 0; i < array.length(); i++) {
                String s = array.optString(i);
                map.put(s, data.opt(s));
            }
        }
        return new UnitDetails(key, map, context);
    }

    /**
     * Strings are used as given, and units and gateways use the hex form of their MAC address;
     * anything else, or a missing address, gives an empty string, never null.
     */
    private static String keyOf(Object object) {
        String key = null;
        if (object instanceof String) {
            key = (String) object;
        } else if (object instanceof Unit) {
            Unit unit = (Unit) object;
            MacAddress address = unit.getAddress();
            if (address != null) {
                key = address.toHex();
            }
        } else if (object instanceof GatewayInfo) {
            GatewayInfo info = (GatewayInfo) object;
            MacAddress address = info.getGatewayModel();
            if (address != null) {
                key = address.toHex();
            }
        }
        return key != null ? key : "";
    }

    private JSONObject dataWithPrefix(String prefix) {
        JSONObject o = new JSONObject();
        if (prefix != null) {
            for (String key : properties.keySet()) {
                if (key.startsWith(prefix)) {
                    try {
                        o.putOpt(key, JSONObject.wrap(properties.get(key)));
                    } catch (JSONException e) {
                        CasaLog.error(this + " dataWithPrefix " + prefix + ": " + e, e);
                    }
                }
            }
        }
        return o;
    }

    private static boolean isTemporary(String key) {
        return key != null && key.endsWith("~");
    }

    private static boolean isHidden(String key) {
        return key != null && key.startsWith("~");
    }

    /**
     * Every call sets modified; a key not ending in '~' makes the details persistent, and a key
     * not starting with '~' sets changed. For example, '~x' sets modified and persistent but not
     * changed, while 'x~' sets modified and changed only.
     */
    private void markChanged(String from) {
        CasaLog.info("UnitDetail[" + key + "] changed in {" + from + "}");
        modified = true;
        if (!persistent && !isTemporary(from)) persistent = true;
        if (!isHidden(from)) changed = true;
    }

    private static Map<String, Object> getCache() {
        if (cache == null) {
            cache = new java.util.HashMap<>();
        }
        return cache;
    }

    private File getFile() {
        return UnitDetails.unitFile(key, context);
    }

    /**
     * Get a single property.
     *
     * @param key name of property
     * @return value of property
     */
    public Object get2(String key) {
        return properties != null && key != null ? properties.get(key) : null;
    }

    /**
     * Sets a single property and marks it as changed if its value differs.
     *
     * @param key   name of property
     * @param value the new value
     * @return the given value
     */
    public Object put(String key, Object value) {
        if (UnitDetails.putProperty(value, key, properties)) {
            markChanged(key);
        }
        return value;
    }

    /**
     * Sets a property of a sublevel embedded into the UnitDetail.
     *
     * @param to     name of sub item
     * @param key    sub level property name
     * @param value  sub level property value
     */
    public void putNested(String to, String key, Object value) {
        if (properties == null) return;
        if (to == null) {
            put(key, value);
            return;
        }
        Object o = properties.get(to);
        Map<String, Object> next = null;
        // A missing entry, or one that is not a map, is replaced by a new map under to; the old
        // value is dropped without marking anything changed.
        if (!(o instanceof Map)) {
            next = new HashMap<>();
            properties.put(to, next);
        } else {
            next = (Map<String, Object>) o;
        }
        if (putProperty(value, key, next)) {
            // The flags follow the outer name to, not the nested key.
            markChanged(to);
        }
    }

    /**
     * Loads all properties from a JSON-object.
     *
     * @param src object to read from
     */
    public void loadProperties(JSONObject src) {
        // Iterates over a copy because remove() changes properties; temporary and hidden keys
        // survive, and each removed key goes through markChanged.
        Map<String, Object> remove = new HashMap<String, Object>(properties);
        for (String key : remove.keySet()) {
            if (!isTemporary(key) && !isHidden(key)) {
                remove(key);
            }
        }
        if (src != null && src.length() > 0) {
            // Because importValue keeps existing non-null entries, the surviving temporary and
            // hidden keys are not overwritten by src; imported values mark nothing changed.
            importValue(src, properties);
        }
    }

    /**
     * Loads all properties from the local file.
     */
    public void ensureLoaded(boolean onlyOnce) {
        // With onlyOnce false the file is read again on each call, but values already in memory
        // are still kept.
        if (onlyOnce && loaded) return;
        loaded = true;
        JSONObject data = UiUtils.readJson(getFile());
        if (data != null && data.length() > 0) {
            UnitDetails.this.importValue(data, properties);
        }
    }

    /**
     * Removes the property with the given name.
     *
     * @param key name of property
     */
    public void remove(String key) {
        if (key == null) return;
        if (properties.containsKey(key)) {
            // The key is marked before removal; an absent key changes nothing.
            markChanged(key);
            properties.remove(key);
        }
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * An empty map resets all three flags to false; a non-empty one sets all three to true before
     * it is cleared.
     */
    public void clearProperties() {
        modified = properties.size() != 0;
        changed = persistent = modified;
        properties.clear();
    }

    /**
     * Returns and resets whether a property other than a hidden one changed.
     *
     * @return true if changed otherwise false
     */
    public boolean takeChanged() {
        boolean did = changed;
        changed = false;
        return did;
    }

    /**
     * Returns and resets whether any property was modified.
     * If modified, schedules a delayed task once.
     *
     * @return true if modified otherwise false
     */
    public boolean consumeModified() {
        boolean did = modified;
        modified = false;
        // Only the first modified report schedules a ClearFlagTask; later ones skip it while
        // saveScheduled stays true.
        if (did && !saveScheduled) {
            saveScheduled = true;
            UiUtils.runDelayed(context, new ClearFlagTask(this), 6000);
        }
        return did;
    }

    /**
     * Leaves out temporary and hidden keys and wraps each value with JSONObject.wrap, without
     * toJson's special handling of byte arrays and maps.
     */
    public JSONObject export() {
        JSONObject o = new JSONObject();
        for (String key : properties.keySet()) {
            if (isTemporary(key) || isHidden(key)) continue;
            try {
                o.putOpt(key, JSONObject.wrap(properties.get(key)));
            } catch (JSONException e) {
                CasaLog.error(this + " export: " + e, e);
            }
        }
        return o;
    }

    /**
     * Includes temporary keys; exportProperties skips only hidden ones.
     */
    public JSONObject toJson() {
        return exportProperties(properties);
    }

    public boolean isPersistent() {
        return persistent;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UnitDetails");
        sb.append("(");
        sb.append(key);
        sb.append(", ");
        sb.append(UiUtils.describe(properties));
        sb.append(")");
        sb.append(": ");
        return sb.toString();
    }

}
