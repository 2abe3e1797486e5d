package veldenia.ambi.model;

import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.regent.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key storage for a single network
 */
public class KeyStore {

    /**
     * The network the store belongs to
     */
    private final Network2 network;

    /**
     * The managed entries
     */
    private final List<KeyEntry> entries;

    /**
     * The current revision
     */
    private int revision;

    /**
     * The id assigned to the next key entry
     */
    private int nextKeyId;

    /**
     * True if this key store has changes that are not yet committed
     */
    private boolean changed;

    /**
     * The listener of an active commit session
     */
    private ResultListener commitSession;

    KeyStore(Network2 aNetwork) {
        network = aNetwork;
        revision = 1;
        entries = new ArrayList<>();
    }

    /**
     * Returns every match in list order, or an empty list when none match.
     */
    private List<KeyEntry> findEntries(KeyType aType, AccessRole aRole)
    {
        List<KeyEntry> found = new ArrayList<>();
        for (KeyEntry e : entries) {
            if (e.getType() == aType && e.getRole() == aRole) {
                found.add(e);
            }
        }
        return found;
    }

    /**
     * Returns the first match only, or null. It scans a snapshot of the entries.
     */
    private KeyEntry findEntry(KeyType aType, AccessRole aRole)
    {
        for (KeyEntry e : getEntries()) {
            if (e.getType() == aType && e.getRole() == aRole) {
                return e;
            }
        }
        return null;
    }

    /**
     * Hands out ids in the range 1..255 and returns 0 when all of them are taken. At most 256
     * proposals are tried, so a full store ends the loop. For example, with nextKeyId at 255 the
     * result is 255 if free; on the next call 256 wraps to 1 and nextKeyId becomes 2.
     */
    private int allocateKeyId()
    {
        for (int remaining = 256; remaining-- > 0;) {
            int proposal = nextKeyId++;
            // 0 is never handed out and is reserved as "no id". A fresh or loaded store may start
            // with nextKeyId at 0.
            if (proposal > 255 || proposal == 0) {
                proposal = 1;
                nextKeyId = 2;
            }
            if (findEntryById(proposal) == null) {
                return proposal;
            }
        }
        return 0;
    }

    KeyEntry findEntryById(int aKeyId)
    {
        for (KeyEntry e : entries) {
            if (e.getId() == aKeyId) {
                return e;
            }
        }
        return null;
    }

    /**
     * Start the first commit phase: marks this store as pending on the network and increments the revision.
     * @param aListener The listener of the session
     */
    public void commitPhaseOne(ResultListener aListener) {
        // With no changes this does nothing: the listener is neither stored nor called.
        if (changed) {
            CasaLog.info(this + " commitPhaseOne: " + network);
            commitSession = aListener;
            network.setPendingKeyStore(this);
            incrementRevision();
        }
    }

    /**
     * Remove entry from key store
     * @param aEntry the key entry
     */
    public void removeEntry(KeyEntry aEntry)
    {
        // Entries do not override equals here, so this matches the same instance only.
        if (entries.contains(aEntry)) {
            entries.remove(aEntry);
            changed = true;
            CasaLog.info(this + " deleteEntry deleted " + aEntry);
        }
    }

    /**
     * Remove entry from key store for specific type and role
     * @param aType the {@link KeyType}
     * @param aRole the {@link AccessRole}
     */
    public void removeEntryOfType(KeyType aType, AccessRole aRole)
    {
        KeyEntry removable = findEntry(aType, aRole);
        if (removable != null) {
            entries.remove(removable);
            changed = true;
        }
    }

    /**
     * Add entry with a random key to key store, if none of that type and role exists
     * @param aType the {@link KeyType}
     * @param aRole the {@link AccessRole}
     * @param aName the name of the entry
     */
    public void addEntry(KeyType aType, AccessRole aRole, String aName)
    {
        // Does nothing if an entry of this type and role already exists, or if no id is free.
        if (findEntry(aType, aRole) == null) {
            int keyId = allocateKeyId();
            if (keyId > 0) {
                KeyEntry entry = new KeyEntry(UiUtils.randomBytes(16), keyId, aType, aRole, null, aName);
                entries.add(entry);
                changed = true;
            }
        }
    }

    /**
     * Set up the network key store depending on network type
     * @param networkType The network type
     */
    public void initForNetworkType(NetworkType networkType) {

        // Key entry for network type: Open
        if (networkType == NetworkType.NetworkTypeOpen) {
            // Open networks get an open user entry; every other type has it removed.
            addOpenDefault();
        }
        else {
            setOpenDefault();
        }

        // Ensure there is an admin key for any network.
        if (findEntries(KeyType.KeyTypeNetwork, AccessRole.RoleAdmin).size() == 0) {
            byte[] key = UiUtils.randomBytes(16);
            String name = UiUtils.getString(network.getActivity(), R.string.network_adminPassword);
            // No old entry is passed, so the admin key is appended.
            addOrReplaceEntry(key, null, AccessRole.RoleAdmin, name, null);
        }
    }

    /**
     * Load KeyStore from JSON
     * @param aJson {@link JSONObject}
     */
    public void load(JSONObject aJson) {
        // Missing fields default to 0 or false, so a file without "revision" loads as revision 0.
        nextKeyId = aJson.optInt("nextKeyID");
        revision = aJson.optInt("revision");
        changed = aJson.optBoolean("changed");
        entries.clear();

        JSONArray keys = aJson.optJSONArray("keys");
        if (keys != null) {
            int size = keys.length();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    JSONObject keyJson = keys.optJSONObject(i);
                    // Array slots that are not objects are skipped.
                    if (keyJson != null) {
                        KeyEntry entry = KeyEntry.fromJson(keyJson);
                        entries.add(entry);
                    }
                }
            }
        }
    }

    /**
     * Add a network key entry. If the old key is in the store, the new entry replaces it.
     *
     * @param aKey The secret key
     * @param aPassword The password used for the key
     * @param aAccess The AccessRole, e.g. Admin, User
     * @param aName The name of the entry
     * @param aOldKey The old Key the new Key might replace.
     */
    public void addOrReplaceEntry (byte[] aKey, String aPassword, AccessRole aAccess, String aName, KeyEntry aOldKey) {

        // The replacement always gets a fresh id, even when it replaces an entry. The old entry
        // still holds its id at this point, so that id cannot be reused. If no id is free, nothing
        // changes and the old entry stays.
        int newKeyId = allocateKeyId();
        if (newKeyId > 0) {

            KeyEntry newKey = new KeyEntry(aKey, newKeyId, KeyType.KeyTypeNetwork, aAccess, aPassword, aName);

            int old_index = -1;
            if (aOldKey != null){
                // This is identity lookup, so a copied entry from another store is not found and
                // the new key is appended.
                old_index = entries.indexOf(aOldKey);

            }

            // If old Key is found, then replace it in the key container.
            if (old_index != -1){
                entries.set(old_index, newKey);

                // Otherwise, add it to the end of the container.
            } else {
                entries.add(newKey);
            }
            changed = true;
        }
    }

    /**
     * Transform list of key entries into byte array.
     * @return byte array with key entries
     */
    public byte[] toBytes() {

        // Layout: a count byte, then per entry the id byte, the role ordinal byte and the raw key.
        // The key type is not written. Two 16-byte keys give 1 + 2 × 18 = 37 bytes.
        ByteWriter buffer = new ByteWriter(180);

        try {
            int size = entries.size();
            buffer.writeByte(size);
            for (KeyEntry e: entries) {
                e.writeTo(buffer);
            }
        } catch (IOException e) {
            CasaLog.error(this + " buildEntry: " + e, e);
            // Callers get null rather than a partial buffer.
            return null;
        }

        return buffer.toByteArray();
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Drops every entry and the change flag, so the store sends nothing.
     */
    public void clear() {
        entries.clear();
        changed = false;
    }

    /**
     * Marks the whole store as changed, so the next network update writes every key again.
     */
    public void regenerate() {
        changed = true;
    }

    public void save() {
        // Cleared before the store is handed to the network for saving.
        changed = false;
        network.saveKeyStore(this);
    }

    public void commitPhaseThree() {
        // Phases two and three act only while this store is the network's pending one, which phase
        // one sets.
        if (network.getPendingKeyStore() == this) {
            CasaLog.info(this + " commitPhaseThree: " + network);
            network.saveKeyStore(this);
            network.setPendingKeyStore(null);
            network.endKeyStoreCommit();
            if (commitSession != null) {
                // The listener stays set after reporting.
                commitSession.onResult(true);
            }
        }
    }

    public void commitPhaseTwo() {
        if (network.getPendingKeyStore() == this) {
            CasaLog.info(this + " commitPhaseTwo: " + network);
            for (KeyEntry e : entries) {
                // Passwords are dropped once committed, so later JSON exports omit them.
                e.clearPassword();
            }
            changed = false;
            network.onKeyStoreCommitted();
        }
    }

    public KeyStore copy() {
        // The copy starts with changed false and no commit session. Its entries share the same key
        // byte arrays.
        KeyStore copy = new KeyStore(network);
        copy.revision = revision;
        copy.nextKeyId = nextKeyId;
        for (KeyEntry e : entries) {
            copy.entries.add(e.copy());
        }
        return copy;
    }

    public void setOpenDefault()
    {
        removeEntryOfType(KeyType.KeyTypeOpen, AccessRole.RoleUser);
    }

    public void setSiteDefaults()
    {
        removeEntryOfType(KeyType.KeyTypeSite, AccessRole.RoleUser);
        removeEntryOfType(KeyType.KeyTypeSite, AccessRole.RoleManager);
        removeEntryOfType(KeyType.KeyTypeSite, AccessRole.RoleAdmin);
    }

    public void addOpenDefault()
    {
        addEntry(KeyType.KeyTypeOpen, AccessRole.RoleUser, "open");
    }

    public void addSiteDefaults()
    {
        addEntry(KeyType.KeyTypeSite, AccessRole.RoleUser, "siteUser");
        addEntry(KeyType.KeyTypeSite, AccessRole.RoleManager, "siteManager");
        addEntry(KeyType.KeyTypeSite, AccessRole.RoleAdmin, "siteAdmin");
    }

    public JSONObject toJson() {
        JSONArray ja = new JSONArray();
        for (KeyEntry e : entries) {
            ja.put(e.toJson());
        }
        JSONObject jso = new JSONObject();
        try {
            jso.put("revision", revision);
            jso.put("nextKeyID", nextKeyId);
            jso.put("keys", ja);
            jso.put("changed", changed);
        } catch (JSONException e) {
            CasaLog.error(this + " export: " + e, e);
        }
        return jso;
    }

    public boolean hasSiteKeys() {
        // All three site roles must be present; two out of three returns false.
        return findEntry(KeyType.KeyTypeSite, AccessRole.RoleUser) != null &&
                findEntry(KeyType.KeyTypeSite, AccessRole.RoleManager) != null &&
                findEntry(KeyType.KeyTypeSite, AccessRole.RoleAdmin) != null;
    }

    /**
     * Determine the key entry with the highest role
     * @return the entry with the highest role
     */
    KeyEntry findHighestRoleKey() {
        KeyEntry highestRoleKey = null;
        for (KeyEntry e : getEntries()) {
            // The current pick is kept while its role includes the candidate's; otherwise the
            // candidate takes over. An empty store yields null.
            if (highestRoleKey == null || !highestRoleKey.getRole().includes(e.getRole())) {
                highestRoleKey = e;
            }
        }
        return highestRoleKey;
    }

    public List<KeyEntry> getEntries() {
        // This is a snapshot: changing the list does not affect the store, but the entries
        // themselves are shared.
        return new ArrayList<>(entries);
    }

    /**
     * Count network keys in key store
     * @return the count of network keys
     */
    public int countNetworkKeys() {
        int count = 0;
        for (KeyEntry e : getEntries()) {
            if (e.getType() == KeyType.KeyTypeNetwork) {
                count++;
            }
        }
        return count;
    }

    public void incrementRevision() {
        revision++;
        // Revision is not reset here, so every increment from 2000 on bumps the generation again.
        if (revision >= 2000) {
            network.bumpGeneration();
        }
        network.notifyChanged();
    }

    public int getRevision() {
        return revision;
    }

    public void rollback() {
        // Only clears the pending state. The incremented revision and the changed flag remain, and
        // the listener is not called.
        if (network.getPendingKeyStore() == this) {
            CasaLog.info(this + " rollback: " + network);
            network.setPendingKeyStore(null);
            network.endKeyStoreCommit();
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("KeyStore: n=").append(network.name()).append('\n');
        for (KeyEntry e : entries) {
            sb.append(e).append('\n');
        }
        return sb.toString();
    }

    /**
     * All different key types
     */
    public enum KeyType {
        /**
         * Ordinals are persisted in JSON, so the constant order must stay fixed.
         */
        KeyTypeNetwork,
        KeyTypeOpen,
        KeyTypeSite;

        /**
         * Determine type by index
         * @param aIndex the ordinal of the type
         * @return the type, or KeyTypeNetwork if the index is out of range
         */
        public static KeyType ofIndex(int aIndex)
        {
            // Out-of-range values, including the -1 that fromJson uses for a missing "type", fall
            // back to KeyTypeNetwork.
            if (aIndex >= 0 && aIndex < KeyType.values().length) {
                return KeyType.values()[aIndex];
            }
            return KeyTypeNetwork;
        }
    }

    /**
     * A single key entry
     */
    public static class KeyEntry
    {
        /**
         * The secret key
         */
        private final byte[] key;

        /**
         * The unique identifier of that key entry
         */
        private final int id;

        /**
         * The key type
         */
        private final KeyType type;

        /**
         * The access role
         */
        private final AccessRole role;

        /**
         * The password used for the key
         */
        private String password;

        /**
         * The assigned name
         */
        private final String name;

        /**
         * Constructor
         * @param aKey the secret key
         * @param aId the unique identifier
         * @param aType the key type
         * @param aRole the access role
         * @param aPassword password used for the key (optional)
         * @param aName the assigned name
         */
        KeyEntry(byte[] aKey, int aId, KeyType aType, AccessRole aRole, String aPassword, String aName)
        {
            key = aKey;
            id = aId;
            type = aType;
            role = aRole;
            password = aPassword;
            name = aName;
        }

        /**
         * Construct key entry from JSON object
         * @param aJson the JSON object
         * @return the key entry
         */
        public static KeyEntry fromJson(JSONObject aJson)
        {
            // A missing id yields 0, an id that allocateKeyId never hands out.
            int id = aJson.optInt("id");
            KeyType type = KeyType.ofIndex(aJson.optInt("type", -1));
            // A missing role reads as ordinal 0.
            AccessRole role = AccessRole.fromOrdinal(aJson.optInt("role"));
            String name = aJson.optString("name", null);
            byte[] key = UiUtils.fromBase64(aJson.optString("key", null));
            String password = aJson.optString("password", null);
            return new KeyEntry(key, id, type, role, password, name);
        }

        void clearPassword() {
            password = null;
        }

        /**
         * Write this key entry into byte buffer
         * @param aBuffer the target buffer
         * @throws IOException if writing fails
         */
        void writeTo(ByteWriter aBuffer) throws IOException
        {
            // Id and role ordinal each occupy one byte in the key store bytes.
            aBuffer.writeByte(id);
            aBuffer.writeByte(role.ordinal());
            aBuffer.write(key);
        }

        /**
         * Make a copy of this key entry
         * @return the copy
         */
        public KeyEntry copy() {
            // The key array is shared, not duplicated.
            return new KeyEntry(key, id, type, role, password, name);
        }

        /**
         * Convert this key entry into a JSON object
         * @return the JSON object
         */
        public JSONObject toJson() {
            JSONObject jso = new JSONObject();
            try {
                jso.put("id", id);
                jso.put("type", type.ordinal());
                jso.put("role", role.ordinal());
                jso.put("name", name);
                jso.put("key", UiUtils.toBase64(key));
                // The password is written only while it is set; commitPhaseTwo clears it.
                if (password != null) {
                    jso.put("password", password);
                }
            } catch (JSONException e) {
                CasaLog.error(this + " export: " + e, e);
            }
            return jso;
        }

        /**
         * Return the secret key
         * @return the key
         */
        public byte[] getKey() {
            return key;
        }

        /**
         * The unique identifier of that key entry
         * @return the id
         */
        public int getId() {
            return id;
        }

        /**
         * The assigned name
         * @return name
         */
        public String getName() {
            return name;
        }

        /**
         * The password used for the key
         * @return the password
         */
        public String getPassword() {
            return password;
        }

        /**
         * The access role
         * @return the access role
         */
        public AccessRole getRole() {
            return role;
        }

        /**
         * The key type
         * @return the key type
         */
        public KeyType getType() {
            return type;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("KeyEntry(");
            sb.append("id=").append(getId());
            sb.append(", type=").append(getType());
            sb.append(", role=").append(getRole());
            sb.append(", name=").append(getName());
            // secrets are masked, this text ends up in logs
            sb.append(", pwd=").append(getPassword() != null ? "***" : null);
            sb.append(", key=").append(getKey() != null ? "***" : null);
            sb.append(')');
            return sb.toString();
        }
    }
}
