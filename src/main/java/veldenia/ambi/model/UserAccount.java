/*
 * Represents a signed-in user: profile fields, credentials and session, plus two lists of
 * AccessControl entries, one for sites and one for networks. readFields fills everything from
 * JSON, importing networks and sites through the Domain and attaching each imported object to its
 * entry as that entry's certificate; toJson writes the same data back. Lookups match entries by
 * certificate reference or by id, and getRoleFor combines a network's own role with its site's.
 * Each successful removal through removeNetworkAccess or removeSiteAccess calls
 * domain.postDeadline.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores domain credentials
 *
 * @see veldenia.ambi.model.Domain
 * @see veldenia.ambi.model.Network2
 * @see veldenia.ambi.model.Site
 *
 */

public class UserAccount implements ThumbnailProvider {

    public UserAccount(Domain domain) {
        this.domain = domain;
        this.sites = new ArrayList<AccessControl>();
        this.networks = new ArrayList<AccessControl>();
    }

    /**
     * Returns null for a null object, and also when the parsed JSON has no email, so an account
     * without an email is never returned. The account is created through certificate.createUser
     * rather than the constructor.
     */
    public static UserAccount fromJson(JSONObject group, Domain certificate)
    {
        UserAccount account = null;

        if (group != null) {
            account = certificate.createUser();
            account.readFields(group);

            if (account.getEmail() == null) {
                account = null;
            }
        }
        return account;
    }

    /**
     * Utility function to find an AccessControl by its id.
     *
     * @param id The id to match
     * @param acls The AccessControl objects to scan through
     *
     * @return The AccessControl that matches the given id or null if no match found
     */

    private AccessControl findById(String id, List<AccessControl> acls) {
        // Linear scan in list order; with duplicate ids, the earliest entry wins.
        for (AccessControl obj : acls) {
            if (UiUtils.objectsEqual(obj.getId(), id)) {
                return obj;
            }
        }

        return null;
    }

    /**
     * Rebuilds the list from scratch. Each entry is parsed twice: once into an AccessControl and
     * once through domain.importNetwork. The imported network becomes the entry's certificate, so
     * later lookups can match it by reference.
     */
    private void loadNetworks(JSONArray networkArray) {
        networks.clear();

        if (networkArray != null && networkArray.length() > 0) {
            for (int pos=0; pos < networkArray.length(); pos++) {
                JSONObject netObject = networkArray.optJSONObject(pos);
                AccessControl control = AccessControl.fromJson(netObject, domain);

                Network2 network = domain.importNetwork(netObject);
                control.setCertificate(network);
                networks.add(control);
            }
        }
    }

    /**
     * Compares two network lists element by element, in order, by id and name only. The same list
     * object, or two nulls, counts as equal; one null or a size difference counts as unequal. For
     * example, [A,B] and [B,A] differ.
     */
    static boolean sameNetworks(List<Network2> nl1, List<Network2> nl2) {
        if (nl1 == nl2) return true;

        if (!(nl1 == null || nl2 == null) && nl1.size() == nl2.size()) {
            int position = 0;

            for (Network2 n1 : nl1) {
                Network2 n2 = nl2.get(position++);

                if (!UiUtils.objectsEqual(n1.getId(), n2.getId()) || !UiUtils.objectsEqual(n1.name(), n2.name())) {
                    return false;
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Rebuilds the site list. Each entry's networks are added to the freshly parsed Site and
     * pointed back at it with setSite(site, false), and the site is invalidated only when it
     * gained at least one network.
     */
    private void loadSites(JSONArray networkArray) {
        sites.clear();

        if (networkArray != null && networkArray.length() > 0) {
            for (int pos=0; pos < networkArray.length(); pos++) {
                JSONObject siteObject = networkArray.optJSONObject(pos);
                AccessControl control = AccessControl.fromJson(siteObject, domain);

                Site site = Site.fromJson(siteObject, domain, false);
                control.setCertificate(site);

                if (control.getNetworks().size() > 0) {
                    for (Network2 network : control.getNetworks()) {
                        site.getNetworks().add(network);
                        network.setSite(site, false);
                    }

                    site.invalidate();
                }

                sites.add(control);
            }
        }
    }

    /**
     * Same order-sensitive rule as sameNetworks, but each pair is compared with
     * AccessControl.equals.
     */
    private static boolean sameAccessControls(List<AccessControl> al1, List<AccessControl> al2) {
        if (al1 == al2) return true;

        if (!(al1 == null || al2 == null) && al1.size() == al2.size()) {
            int position = 0;

            for (AccessControl a1 : al1) {
                AccessControl a2 = al2.get(position++);

                if (!a1.equals(a2)){
                    return false;
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Email and profile fields are always replaced and become null when absent. The password is
     * replaced only by a non-empty value, so a stored password survives JSON that omits it.
     */
    private void loadCredentials(JSONObject group) {
        this.email = group.optString("email", null);

        String pw = group.optString("password", null);
        if (pw != null && pw.length() > 0) {
            this.password = pw;
        }

        this.firstName = group.optString("firstName", null);
        this.lastName = group.optString("lastName", null);
        this.company = group.optString("company", null);
        this.mobile = group.optString("mobile", null);
    }

    private JSONArray networksToJson()
    {
        JSONArray networks = new JSONArray();
        for (AccessControl network : this.networks) {
            networks.put(network.toJson());
        }

        return networks;
    }

    private JSONArray sitesToJson()
    {
        JSONArray sites = new JSONArray();
        for (AccessControl site : this.sites) {
            sites.put(site.toJson());
        }

        return sites;
    }

    /**
     * Matches by reference or, as getRoleForSite does, by site id: a refresh of the account
     * replaces the Site objects that pages still hold.
     */
    public AccessControl findSiteAccess(Site site) {
        // Expects each site entry's certificate to be a Site, as loadSites sets it. The reference
        // test runs first, and the id comparison is reached only when it fails.
        for (AccessControl access : sites) {
            if (access.getCertificate() == site ||
                    UiUtils.objectsEqual(((Site) access.getCertificate()).getSiteId(), site.getSiteId())) {
                return access;
            }
        }

        return null;
    }

    public AccessControl findNetworkAccessById(String id) {
        return this.findById(id, this.networks);
    }

    /**
     * Look up the valid role for given network.
     * Can come from site link as well
     *
     * @param network The network to check
     * @return Find the highest valid access role
     */

    public AccessRole getRoleFor(Network2 network) {
        // Starts from RoleDenied, so a network with no matching entry and no site gets RoleDenied.
        AccessRole role = AccessRole.RoleDenied;

        for (AccessControl a : this.networks) {
            // Takes the first entry whose certificate is the same object or has the same id.
            if (a.getCertificate() == network ||
                    UiUtils.objectsEqual(((Network2) a.getCertificate()).getId(), network.getId())) {
                role = a.getRole();
                break;
            }
        }

        if (network.getSiteObject() != null) {
            AccessRole siteRole = network.getSiteObject().getRole();
            // The site's role replaces the network's role only when siteRole.includes(role) holds;
            // otherwise the network entry's role is kept.
            if (siteRole.includes(role)) {
                role = siteRole;
            }
        }

        return role;
    }

    public List<AccessControl> getNetworkAccess() {
        // Returns a copy, so callers can iterate over it or modify it without changing this
        // account; the entries themselves are shared.
        return new ArrayList<>(networks);
    }

    public void addNetworkAccess(AccessControl control) {
        networks.add(control);
    }

    /**
     * Left empty, so an AccessControl whose certificate is a user account adds nothing to its
     * JSON.
     */
    @Override
    public void loadFrom(JSONObject object) {
    }

    public AccessControl findSiteAccessById(String id) {
        return this.findById(id, this.sites);
    }

    public List<AccessControl> getSiteAccess() {
        return new ArrayList<AccessControl>(sites);
    }

    public void removeSite(Site site) {
        AccessControl control = this.findSiteAccess(site);
        if (control != null) {
            this.removeSiteAccess(control);
        }
    }

    public void addSiteAccess(AccessControl control) {
        sites.add(control);
    }

    /**
     * Puts control in place of the network entry with the same id.
     */
    public void updateNetworkRole(AccessControl control) {
        // Removal matches by id, so the new control replaces the old entry even when they are
        // different objects. The new control ends up at the end of the list, and removing an
        // existing entry also triggers domain.postDeadline.
        removeNetworkAccess(control);
        addNetworkAccess(control);
    }

    /**
     * Puts control in place of the site entry with the same id.
     */
    public void updateSiteRole(AccessControl control) {
        // Works like updateNetworkRole, applied to the site list.
        removeSiteAccess(control);
        addSiteAccess(control);
    }

    /**
     * Loads credentials first, then uuid, which is always replaced and becomes null when absent,
     * then session, which is kept unless the JSON has a non-empty one. Sites are loaded before
     * networks, and both lists are cleared first, so a missing array leaves that list empty.
     */
    public void readFields(JSONObject group) {

        this.loadCredentials(group);

        this.uuid = group.optString("uuid", null);

        String session = group.optString("session", null);
        if (session != null && session.length() > 0) {
            this.session = session;
        }

        this.loadSites(group.optJSONArray("sites"));
        this.loadNetworks(group.optJSONArray("networks"));
    }

    /**
     * Unlike getRoleFor, this returns the first matching site entry's role directly and consults
     * nothing else; RoleDenied when no entry matches.
     */
    public AccessRole getRoleForSite(Site site) {
        for (AccessControl a : this.sites) {
            if (a.getCertificate() == site ||
                    UiUtils.objectsEqual(((Site) a.getCertificate()).getSiteId(), site.getSiteId())) {
                return a.getRole();
            }
        }

        return AccessRole.RoleDenied;
    }

    public String getCompany() {
        return this.company;
    }

    public void removeNetworkAccess(AccessControl control) {
        // Looks up by id rather than by the passed object, so any control with the same id removes
        // the stored entry. When no entry has that id, nothing changes and postDeadline is not
        // called.
        AccessControl item = this.findNetworkAccessById(control.getId());
        if (networks.contains(item)) {
            networks.remove(item);
            domain.postDeadline();
        }
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * What is the email associated with the user?
     */
    public String getEmail() {
        return this.email;
    }

    public void removeSiteAccess(AccessControl control) {
        AccessControl item = this.findSiteAccessById(control.getId());
        if (sites.contains(item)) {
            sites.remove(item);
            domain.postDeadline();
        }
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public Bitmap getImage() {
        // Decodes the account icon anew on every call. The Casa from the domain must be an
        // AppCompatActivity for the cast to succeed.
        return BitmapFactory.decodeResource(UiUtils.getResources((androidx.appcompat.app.AppCompatActivity) domain.getCasa()), R.drawable.icon_account);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other instanceof UserAccount) {
            UserAccount account = (UserAccount) other;

            // Equality covers every stored field, including password and session, and both access
            // lists in order, so the same entries in a different order make two accounts unequal.
            return UiUtils.objectsEqual(uuid, account.getUuid()) &&
                    UiUtils.objectsEqual(email, account.getEmail()) &&
                    UiUtils.objectsEqual(password, account.getPassword()) &&
                    UiUtils.objectsEqual(session, account.getSession()) &&
                    UiUtils.objectsEqual(firstName, account.getFirstName()) &&
                    UiUtils.objectsEqual(lastName, account.getLastName()) &&
                    UiUtils.objectsEqual(company, account.getCompany()) &&
                    UiUtils.objectsEqual(mobile, account.getMobile()) &&
                    sameAccessControls(sites, account.getSiteAccess()) &&
                    sameAccessControls(networks, account.getNetworkAccess());
        }
        else {
            return false;
        }
    }

    public JSONObject toJson() {
        // Starts from buildJson, adds session and uuid only when they are set, and always writes
        // both access arrays, even empty ones. Any JSONException makes the method return null
        // rather than a partial object.
        JSONObject user = null;

        try {
            user = this.buildJson();
            if (this.session != null) {
                user.put("session", this.session);
            }

            if (this.uuid != null) {
                user.put("uuid", this.uuid);
            }

            user.put("sites", this.sitesToJson());
            user.put("networks", this.networksToJson());

            // Password and session are kept out of the log
            CasaLog.info("saving user uuid=" + this.uuid);

        } catch (JSONException e) {
            CasaLog.error("user " + this.uuid + " export: " + e, e);
            user = null;
        }

        return user;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Build a JSON Object that presents custom fields.
     * Caller is responsible for adding other fields.
     *
     * @return JSON with attached non-null fields.
     * @throws JSONException In case going wrong
     */

    public JSONObject buildJson() throws JSONException {

        JSONObject user = new JSONObject();

        // With org.json, putting a null value removes the key, so unset profile fields are absent
        // from the output.
        user.put("email", this.email);
        user.put("password", this.password);
        user.put("firstName", this.firstName);
        user.put("lastName", this.lastName);
        user.put("company", this.company);
        user.put("mobile", this.mobile);

        return user;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getMobile() {
        return this.mobile;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPassword() {
        return this.password;
    }

    public String getSession() {
        return this.session;
    }

    public void detachNetworks() {

        // Gathers each distinct network from both the site entries and the network entries into
        // one list, then clears every network's state listener. A network shared by a site and a
        // direct entry is therefore visited once.
        List<Network2> networks = new ArrayList<>();

        for (AccessControl site : this.sites) {
            site.collectNetworks(networks);
        }

        for (AccessControl net : this.networks) {
            net.collectNetworks(networks);
        }

        for (Network2 network : networks) {
            network.setStateListener((StateListener) null);
        }
    }

    public String getUuid() {
        return this.uuid;
    }

    @Override
    public String toString() {
        return String.format("User(email=%s, uuid=%s, first=%s, last=%s, c=%s, m=%s, session=%s)",
                this.email, this.uuid, this.firstName, this.lastName, this.company, this.mobile, this.session);
    }

    /**
     * Source of network and site imports and of the activity used for the icon, and the target of
     * postDeadline after removals.
     */
    private final Domain domain;

    private String uuid;
    private String session;

    private String company;

    private final List<AccessControl> sites;
    private final List<AccessControl> networks;

    private String firstName;
    private String mobile;
    private String email;
    private String lastName;
    private String password;
}
