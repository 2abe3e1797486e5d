/*
 * Holds a network's beacon and control settings together with a revision number. Each setter
 * compares against the current value and bumps the revision only on a real change. Below 2000 a
 * bump notifies the network; at 2000 or more it bumps the network generation instead. fromJson
 * resolves the beacon's scene against the network right after parsing.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkSettings {
    private final Network2 network;
    private int revision;
    private Beacon beacon;
    private ControlSettings control;

    public NetworkSettings(Network2 network) {
        this.network = network;
        // New settings start at revision 1, the same default fromJson uses when the key is
        // missing.
        revision = 1;
    }

    public static NetworkSettings fromJson(JSONObject j, Network2 net) {
        if (j != null) {
            NetworkSettings s = new NetworkSettings(net);
            s.revision = j.optInt("revision", 1);
            s.beacon = Beacon.fromJson(j.optJSONObject("beacon"));
            s.control = ControlSettings.fromJson(j.optJSONObject("control"));
            if (s.beacon != null) {
                // The scene reference can only be resolved once the network is known, so this
                // happens after parsing.
                s.beacon.resolveScene(net);
            }
            return s;
        }
        return null;
    }

    private void bumpRevision() {
        revision += 1;
        // Example: revision 1999 becomes 2000 and calls bumpGeneration instead of notifyChanged;
        // the revision itself is not reset here.
        if (revision >= 2000) {
            network.bumpGeneration();
        } else {
            network.notifyChanged();
        }
    }

    public Beacon getBeacon() {
        return beacon;
    }

    public void setRevision(int rev) {
        // Sets the revision directly, outside bumpRevision, so no generation bump happens whatever
        // the value.
        if (rev != revision) {
            revision = rev;
            network.notifyChanged();
        }
    }

    public void setControl(ControlSettings control) {
        if (!UiUtils.equal(this.control, control)) {
            this.control = control;
            bumpRevision();
        }
    }

    public void setBeacon(Beacon beacon) {
        if (!UiUtils.equal(beacon, this.beacon)) {
            this.beacon = beacon;
            bumpRevision();
        }
    }

    public ControlSettings getControl() {
        return control;
    }

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("revision", revision);
            if (beacon != null) {
                j.put("beacon", beacon.toJson());
            }
            if (control != null) {
                j.put("control", control.toJson());
            }
        } catch (JSONException e) {
            CasaLog.error(this + " export " + e, e);
        }
        return j;
    }

    public int getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        return "NetworkSettings: rev=" + revision + " beacon=" + beacon;
    }
}
