/*
 * Tracks per-device values (data, mode, interval) in memory, keyed by id, and persists them to
 * devices.plist in the domain's data directory. Each entry's state works as a send cycle. track
 * sets 1 on a new or changed value, collectPending hands out every entry above 0 and marks it 2,
 * then flushPending turns 2 into 0 and saves, or resetSent turns 2 back into 1. Only track and
 * flushPending set the dirty flag, and save writes only when it is set.
 */
package veldenia.ambi.model;

import android.util.LongSparseArray;

import veldenia.ambi.util.CasaLog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracker {

    private final Domain domain;
    /**
     * Set by track and flushPending and cleared only after save writes the file.
     */
    private boolean dirty;
    private final LongSparseArray<DeviceEntry> devices = new LongSparseArray<>();

    /**
     * One tracked device. It is serialized as a six-element array in the fixed order id,
     * timestamp, data, mode, interval, state.
     */
    public static class DeviceEntry {
        long id;
        long timestamp;
        long data;
        int mode;
        int interval;
        int state;

        DeviceEntry() { }

        static DeviceEntry fromJson(JSONArray genData) {
            // An array with fewer than six elements gives null, and load skips it.
            if (genData != null && genData.length() >= 6) {
                DeviceEntry ret = new DeviceEntry();
                ret.id = genData.optLong(0);
                ret.timestamp = genData.optLong(1);
                ret.data = genData.optLong(2);
                ret.mode = genData.optInt(3);
                ret.interval = genData.optInt(4);
                ret.state = genData.optInt(5);
                // A saved 2 is loaded as 1, so entries that were handed out but never flushed are
                // handed out again after a restart.
                if (ret.state > 1) {
                    ret.state = 1;
                }
                return ret;
            }
            return null;
        }

        JSONArray toJson() {
            JSONArray ret = new JSONArray();
            ret.put(id);
            ret.put(timestamp);
            ret.put(data);
            ret.put(mode);
            ret.put(interval);
            ret.put(state);
            return ret;
        }
    }

    public DeviceTracker(Domain domain) {
        this.domain = domain;
    }

    private File devicesFile() {
        return new File(domain.getDataDirectory(), "devices.plist");
    }

    public void save() {
        if (dirty) {
            JSONObject genData = new JSONObject();
            try {
                DeviceEntry dev;
                JSONArray devList = new JSONArray();
                // Null values are skipped. The JSON is written even if building it failed, because
                // writeJson runs after the catch.
                for (int i = 0; i < this.devices.size(); i++) {
                    dev = this.devices.valueAt(i);
                    if (dev != null) {
                        devList.put(dev.toJson());
                    }
                }
                genData.put("devices", devList);
            } catch (JSONException e) {
                CasaLog.error(this + " export " + e, e);
            }
            domain.writeJson(genData, devicesFile());
            dirty = false;
        }
    }

    public void track(long id, long data, int mode, int interval) {
        DeviceEntry entry = this.devices.get(id);
        // A new id is stored with state 1 and the current time.
        if (entry == null) {
            entry = new DeviceEntry();
            entry.id = id;
            entry.timestamp = System.currentTimeMillis();
            entry.data = data;
            entry.mode = mode;
            entry.interval = interval;
            entry.state = 1;
            dirty = true;
            this.devices.put(id, entry);
        } else if (entry.data != data || entry.mode != mode || entry.interval != interval) {
            entry.timestamp = System.currentTimeMillis();
            entry.data = data;
            entry.mode = mode;
            entry.interval = interval;
            entry.state = 1;
            dirty = true;
        }
    }

    /**
     * Each call also marks the returned entries 2, so a second call before flushPending or
     * resetSent returns them again, since the test is state above 0.
     */
    public JSONArray collectPending() {
        JSONArray devList = new JSONArray();
        for (int i = 0; i < this.devices.size(); i++) {
            DeviceEntry dev = this.devices.valueAt(i);
            if (dev != null && dev.state > 0) {
                devList.put(dev.toJson());
                dev.state = 2;
            }
        }
        return devList;
    }

    /**
     * Entries are added over what is already in memory, replacing any with the same id. A missing
     * file or an empty list changes nothing, and dirty is not set.
     */
    public void load() {
        JSONArray devList;
        JSONObject genData = domain.readConfigFile(devicesFile());
        if (genData != null) {
            devList = genData.optJSONArray("devices");
            if (devList != null && devList.length() > 0) {
                for (int i = 0; i < devList.length(); i++) {
                    JSONArray e = devList.optJSONArray(i);
                    DeviceEntry dev = DeviceEntry.fromJson(e);
                    if (dev != null) {
                        this.devices.put(dev.id, dev);
                    }
                }
            }
        }
    }

    /**
     * save runs even when nothing changed, but then it does nothing because dirty is false.
     */
    public void flushPending() {
        for (int i = 0; i < devices.size(); i++) {
            DeviceEntry dev = devices.valueAt(i);
            if (dev != null && dev.state == 2) {
                dev.state = 0;
                dirty = true;
            }
        }
        save();
    }

    /**
     * dirty is not set here, so an unsaved file keeps whatever state was last written.
     */
    public void resetSent() {
        for (int i = 0; i < devices.size(); i++) {
            DeviceEntry dev = devices.valueAt(i);
            if (dev != null && dev.state == 2) {
                dev.state = 1;
            }
        }
    }

    @Override
    public String toString() {
        return "DeviceTracker: ";
    }
}
