/*
 * Pairs an id, a name and an access role with the networks they cover, and converts that to and
 * from JSON. fromJson builds the object and hands each network entry to the Domain to import.
 * toJson writes the object back and lets a ThumbnailProvider attached through setCertificate add
 * to the output. UserAccount keeps lists of these entries, one per network or site, and compares
 * them with equals, which checks networks by id and name in list order.
 */
package veldenia.ambi.model;

import java.util.ArrayList;
import java.util.List;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Connects a network to an account
 *
 * @see veldenia.ambi.model.Network2
 * @see veldenia.ambi.model.UserAccount
 *
 */

public class AccessControl {

    public AccessControl(String aId, String aName, AccessRole aRole) {
        this.id = aId;
        this.name = aName;
        this.role = aRole;
        this.networks = new ArrayList<Network2>();
    }

    /**
     * Returns null for a null object. A missing role reads as ordinal 0 through optInt, and a
     * missing id or name stays null. Array entries that are not JSON objects are skipped, and an
     * absent or empty array leaves the network list empty.
     */
    public static AccessControl fromJson(JSONObject obj, Domain certificate)
    {
        if (obj == null) {
            return null;
        }

        AccessRole r = AccessRole.fromOrdinal(obj.optInt("role"));
        String id = obj.optString("id", null);
        String name = obj.optString("name", null);

        AccessControl au = new AccessControl(id, name, r);

        JSONArray netArray = obj.optJSONArray("networks");
        if (netArray != null && netArray.length() > 0) {
            CasaLog.info("AccessControl importFrom networks: " + netArray);

            List<Network2> networks = new ArrayList<Network2>();
            for (int pos=0; pos < netArray.length(); pos++) {

                // Reuses the parameter for each array entry; the outer object is not read again
                // after this point.
                obj = netArray.optJSONObject(pos);

                if (obj != null) {
                    networks.add(certificate.importNetwork(obj));
                }
            }

            // Writes through the live list returned by getNetworks, because the field is final and
            // has no setter.
            au.getNetworks().clear();
            au.getNetworks().addAll(networks);
        }

        return au;
    }

    /**
     * A null id or name is left out rather than written, and the networks key appears only when
     * the list is non-empty. On a JSONException the error is logged and whatever was put so far is
     * returned.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            if (this.id != null) {
                result.put("id", this.id);
            }

            if (this.name != null) {
                result.put("name", this.name);
            }

            result.put("role", this.role.ordinal());
            if (this.networks.size() > 0) {
                JSONArray networks = new JSONArray();

                for (Network2 network : this.networks) {
                    networks.put(network.exportIdentity());
                }

                result.put("networks", networks);
            }

            // The attached provider receives the finished object through loadFrom; for a
            // UserAccount that method does nothing.
            if (this.certificate != null) {
                this.certificate.loadFrom(result);
            }

        } catch (JSONException e) {
            CasaLog.error(this + " export: " + e, e);
        }

        return result;
    }

    public void setCertificate(ThumbnailProvider object) {
        this.certificate = object;
    }

    /**
     * Override current access.
     *
     * @param role The new role
     */

    public void setRole(AccessRole role) {
        this.role = role;
    }

    public void setName(String aName) {
        this.name = aName;
    }

    /**
     * Collect network connected to the access control
     *
     * @param networks List where networks are placed
     */

    public void collectNetworks(List<Network2> networks) {
        for (Network2 network : this.getNetworks()) {
            // Relies on Network2 equality, so a network already in the target list, for example
            // from another entry, is added only once.
            if (!networks.contains(network)) {
                networks.add(network);
            }
        }
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by callers alter this entry.
     */
    public List<Network2> getNetworks() {
        return networks;
    }

    public AccessRole getRole() {
        return this.role;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other instanceof AccessControl) {
            AccessControl peer = (AccessControl) other;

            // Networks are compared by id and name position by position, so the same networks in a
            // different order make two entries unequal.
            return UiUtils.objectsEqual(this.id, peer.getId())
                    && UiUtils.objectsEqual(this.name, peer.getName())
                    && this.role == peer.getRole()
                    && UserAccount.sameNetworks(this.networks, peer.getNetworks());
        }
        else {
            return false;
        }
    }

    public ThumbnailProvider getCertificate() {
        return certificate;
    }

    @Override
    public String toString() {
        return "AccessControl: name=" + this.name + ", id=" + this.id + ", role=" + this.role;
    }

    private final String id;
    private final List<Network2> networks;

    private ThumbnailProvider certificate;
    /**
     * The initializer is always replaced by the constructor argument.
     */
    private AccessRole role = AccessRole.RoleDenied;
    private String name;

}
