package veldenia.ambi.model;

import android.graphics.Bitmap;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.connection.GatewayManager;
import veldenia.ambi.gateway.bluetooth.BluetoothGateway;
import veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One network ("place"): its identity, units, cell tree, scenes, events, photos and images, keys,
 * settings, access role and login, and its GatewayManager. It is stored as JSON in
 * place<index>/network.json under the domain's data folder (the images of the place sit beside
 * it) and is synchronized with the cloud. Lists are guarded by synchronizing on the list itself,
 * and readers get copies.
 */
public class Network2 extends DelayedDispatcher implements ThumbnailProvider, Comparable<Network2> {
    final Domain domain;
    /**
     * The email last typed into the login dialog; it fills the field the next time.
     */
    String emptyString;
    boolean forceResolve;
    boolean needsReauth;
    SyncState syncState = SyncState.STATE_NONE;

    private int placeIndex;
    private String id;
    private String uuid;
    private String name;
    private NetworkType type = NetworkType.NetworkTypePrivate;
    private NetworkMode mode = NetworkMode.NetworkMode2M;
    private NetworkStatus status = NetworkStatus.NetworkStatusLoading;
    private FirmwareGrade grade = FirmwareGrade.FirmwareGradeRegular;
    private int protocolVersion;
    private int revision;
    private int generation;
    private int syncMark;
    private int keyId;
    private int channelLow;
    private int channelHigh;
    private double latitude;
    private double longitude;
    private TimeZone timeZone;
    private ControlImage icon;
    private String email;
    private String managerPassword;
    private String guestPassword;
    private String session;
    private String userLogin;
    private String hueMac;
    private String hueUsername;
    private String bridgeUrl;
    private String gatewayToken;
    private String deviceName;
    private String siteId;
    private Site site;
    private byte[] managerKey;
    private byte[] visitorKey;
    private boolean allowPrototypes;
    private boolean showNearby = true;
    private boolean externalBridgeEnabled;
    private boolean notifyEnabled;
    private boolean logging;
    private boolean sensorLogging;
    private boolean offline;
    private boolean detached;
    private boolean changed;
    private boolean connected;
    private AccessRole role = AccessRole.RoleDenied;
    private long lastUpdateNotify;
    private float loadProgress;

    private final List<Unit> units = new ArrayList<>();
    private final List<Scene2> scenes = new ArrayList<>();
    private final List<SceneEvent> events = new ArrayList<>();
    private final List<Photo> photos = new ArrayList<>();
    private final List<ControlImage> images = new ArrayList<>();
    private final List<CircadianProfile> profiles = new ArrayList<>();
    private final List<StateListener> stateListeners = new ArrayList<>();
    private final List<StateListener> readyListeners = new ArrayList<>();
    private final List<Runnable> readyCallbacks = new ArrayList<>();
    private Cell rootCell;
    /** The cells of the record loaded last while a unit's fixture was still loading: stored as they are until joined. */
    private JSONObject loadingCells;
    private NetworkSettings settings;
    private NetworkSettings2 security = new NetworkSettings2();
    private KeyStore keyStore;
    private KeyStore pendingKeyStore;
    private StateListener stateListener;
    private final GatewayManager gatewayManager;
    private final NearbyUnits cacheHelper;
    /** The keys that exportDiagnostic masks and restoreDiagnostic leaves as they are. */
    private static final String[] MASKED_KEYS = {"password", "session", "managerPassword", "guestPassword", "managerKey", "visitorKey", "gatewayToken", "hueUsername"};

    /**
     * A positive place index loads the network from its place file when that file exists.
     */
    public Network2(Domain domain, int placeIndex) {
        super(domain.getDispatcher());
        this.domain = domain;
        this.placeIndex = placeIndex;
        this.rootCell = new Cell(this, CellType.CellTypeRoot);
        this.gatewayManager = new GatewayManager(this);
        this.cacheHelper = new NearbyUnits(this);
        if (placeIndex > 0) {
            JSONObject json = domain.readConfigFile(getPlaceFile());
            if (json != null) {
                loadFromJson(json, false);
            }
        }
    }

    // ---------------------------------------------------------------- persistence

    private File getPlaceDirectory() {
        return new File(domain.getDataDirectory(), "place" + placeIndex);
    }

    private File getPlaceFile() {
        return new File(getPlaceDirectory(), "network.json");
    }

    /**
     * Runs once the deadline set by markDirty has passed. Demo networks and networks without a
     * place index are kept in memory only.
     */
    @Override
    public void fire() {
        if (!isDemo() && placeIndex > 0 && !domain.isOffline()) {
            domain.writeJson(toJson(true), getPlaceFile());
        }
    }

    public void markDirty() {
        postDeadline();
        // The Bluetooth gateway's configuration is built again before its next sync.
        if (gatewayManager.getBluetoothModel() != null) {
            gatewayManager.getBluetoothModel().markDirty();
        }
    }

    /**
     * Content changed: marks the network for the next cloud sync, saves it and tells listeners.
     */
    public void notifyChanged() {
        changed = true;
        markDirty();
        dispatchSignal(EventType.networkWasChanged, this);
    }

    /**
     * full adds what stays on this device (login, session, role, place, runtime state); without it
     * the object is the one the cloud stores.
     */
    public JSONObject toJson(boolean full) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("uuid", uuid);
            json.put("name", name);
            json.put("type", type.ordinal());
            json.put("mode", mode.ordinal());
            json.put("grade", grade.ordinal());
            json.put("protocolVersion", protocolVersion);
            json.put("revision", revision);
            json.put("generation", generation);
            json.put("channelLow", channelLow);
            json.put("channelHigh", channelHigh);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            if (timeZone != null) {
                json.put("timeZone", timeZone.getID());
            }
            if (icon != null) {
                json.put("icon", icon.getKey());
            }
            json.put("email", email);
            json.put("managerPassword", managerPassword);
            json.put("guestPassword", guestPassword);
            json.put("allowPrototypes", allowPrototypes);
            json.put("showNearby", showNearby);
            json.put("hueMac", hueMac);
            json.put("hueUsername", hueUsername);
            json.put("bridgeURL", bridgeUrl);
            json.put("externalBridge", externalBridgeEnabled);
            json.put("gatewayToken", gatewayToken);
            json.put("deviceName", deviceName);
            json.put("notify", notifyEnabled);
            json.put("logging", logging);
            json.put("sensorLogging", sensorLogging);
            json.put("siteID", getSiteId());
            if (managerKey != null) {
                json.put("managerKey", UiUtils.toHex(managerKey));
            }
            if (visitorKey != null) {
                json.put("visitorKey", UiUtils.toHex(visitorKey));
            }
            JSONArray array = new JSONArray();
            for (ControlImage image : copyOf(images)) {
                JSONObject o = new JSONObject();
                o.put("id", image.getId());
                o.put("key", image.getKey());
                array.put(o);
            }
            json.put("images", array);
            array = new JSONArray();
            for (Unit unit : copyUnits()) {
                JSONObject o = unit.toJson(!full);
                if (full) {
                    unit.saveRuntime(o);
                }
                array.put(o);
            }
            json.put("units", array);
            json.put("cells", loadingCells != null ? loadingCells : rootCell.toJson());
            array = new JSONArray();
            for (Scene2 scene : getSceneList()) {
                array.put(scene.toJson(!full));
            }
            json.put("scenes", array);
            array = new JSONArray();
            for (SceneEvent event : getEventList()) {
                array.put(event.toJson());
            }
            json.put("events", array);
            array = new JSONArray();
            for (Photo photo : getPhotos()) {
                array.put(photo.toJson());
            }
            json.put("photos", array);
            array = new JSONArray();
            for (CircadianProfile profile : getProfiles()) {
                array.put(profile.toJson());
            }
            json.put("profiles", array);
            if (settings != null) {
                json.put("settings", settings.toJson());
            }
            json.put("security", security.toJson());
            if (keyStore != null) {
                json.put("keyStore", keyStore.toJson());
            }
            if (full) {
                json.put("placeIndex", placeIndex);
                json.put("status", status.ordinal());
                json.put("role", role.ordinal());
                json.put("session", session);
                json.put("password", userLogin);
                json.put("keyID", keyId);
                json.put("changed", changed);
                json.put("lastUpdateNotify", lastUpdateNotify);
            }
        } catch (JSONException e) {
            CasaLog.error(this + " export " + e, e);
        }
        return json;
    }

    /**
     * Keys that are absent keep the current value, so a partial object (an identity, a cloud
     * reply) updates only what it carries. Units, scenes and events are matched by id and reloaded
     * in place. Images load first and units before the cells, scenes and events that refer to
     * them.
     */
    public void loadFromJson(JSONObject json, boolean notify) {
        if (json == null) {
            return;
        }
        id = optString(json, "id", id);
        uuid = optString(json, "uuid", uuid);
        name = optString(json, "name", name);
        type = json.has("type") ? NetworkType.fromIndex(json.optInt("type")) : type;
        mode = json.has("mode") ? NetworkMode.fromOrdinal(json.optInt("mode")) : mode;
        grade = json.has("grade") ? FirmwareGrade.fromIndex(json.optInt("grade")) : grade;
        status = json.has("status") ? NetworkStatus.fromOrdinal(json.optInt("status")) : status;
        role = json.has("role") ? AccessRole.fromOrdinal(json.optInt("role")) : role;
        protocolVersion = json.optInt("protocolVersion", protocolVersion);
        revision = json.optInt("revision", revision);
        generation = json.optInt("generation", generation);
        channelLow = json.optInt("channelLow", channelLow);
        channelHigh = json.optInt("channelHigh", channelHigh);
        latitude = json.optDouble("latitude", latitude);
        longitude = json.optDouble("longitude", longitude);
        String zone = optString(json, "timeZone", null);
        if (zone != null) {
            timeZone = TimeZone.getTimeZone(zone);
        }
        email = optString(json, "email", email);
        managerPassword = optString(json, "managerPassword", managerPassword);
        guestPassword = optString(json, "guestPassword", guestPassword);
        allowPrototypes = json.optBoolean("allowPrototypes", allowPrototypes);
        showNearby = json.optBoolean("showNearby", showNearby);
        hueMac = optString(json, "hueMac", hueMac);
        hueUsername = optString(json, "hueUsername", hueUsername);
        bridgeUrl = optString(json, "bridgeURL", bridgeUrl);
        externalBridgeEnabled = json.optBoolean("externalBridge", externalBridgeEnabled);
        gatewayToken = optString(json, "gatewayToken", gatewayToken);
        deviceName = optString(json, "deviceName", deviceName);
        notifyEnabled = json.optBoolean("notify", notifyEnabled);
        logging = json.optBoolean("logging", logging);
        sensorLogging = json.optBoolean("sensorLogging", sensorLogging);
        siteId = optString(json, "siteID", siteId);
        placeIndex = json.optInt("placeIndex", placeIndex);
        session = optString(json, "session", session);
        userLogin = optString(json, "password", userLogin);
        keyId = json.optInt("keyID", keyId);
        changed = json.optBoolean("changed", changed);
        lastUpdateNotify = json.optLong("lastUpdateNotify", lastUpdateNotify);
        String key = optString(json, "managerKey", null);
        if (key != null) {
            managerKey = UiUtils.hexToBytes(key);
        }
        key = optString(json, "visitorKey", null);
        if (key != null) {
            visitorKey = UiUtils.hexToBytes(key);
        }
        loadImages(json.optJSONArray("images"));
        icon = json.has("icon") ? imageFor(json.optString("icon")) : icon;
        loadUnits(json.optJSONArray("units"));
        JSONObject cells = json.optJSONObject("cells");
        if (cells != null) {
            rootCell.loadFromJson(cells);
            loadingCells = cells;
            List<Fixture> loading = new ArrayList<>();
            for (Unit unit : copyUnits()) {
                if (unit.getFixture().getStatus() == FixtureStatus.FixtureStatusLoading && !loading.contains(unit.getFixture())) {
                    loading.add(unit.getFixture());
                    domain.loadFixture(unit.getFixture(), loaded -> joinCells(cells));
                }
            }
            if (loading.isEmpty() && !hasFixture(FixtureStatus.FixtureStatusNotFound)) {
                loadingCells = null;
            }
        }
        loadScenes(json.optJSONArray("scenes"));
        loadEvents(json.optJSONArray("events"));
        JSONArray array = json.optJSONArray("photos");
        if (array != null) {
            List<Photo> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Photo photo = new Photo(this);
                photo.load(array.optJSONObject(i));
                list.add(photo);
            }
            replace(photos, list);
        }
        array = json.optJSONArray("profiles");
        if (array != null) {
            List<CircadianProfile> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                CircadianProfile profile = new CircadianProfile(this);
                profile.fromJson(array.optJSONObject(i));
                list.add(profile);
            }
            replace(profiles, list);
        }
        if (json.has("settings")) {
            settings = NetworkSettings.fromJson(json.optJSONObject("settings"), this);
        }
        if (json.has("security")) {
            security = NetworkSettings2.fromJson(json.optJSONObject("security"));
        }
        JSONObject keys = json.optJSONObject("keyStore");
        if (keys != null) {
            keyStore = new KeyStore(this);
            keyStore.load(keys);
        }
        for (Scene2 scene : getSceneList()) {
            scene.updateEnabled();
        }
        for (Unit unit : copyUnits()) {
            unit.resolveReferences();
        }
        if (notify) {
            dispatchSignal(EventType.networkWasChanged, this);
        }
    }

    private static String optString(JSONObject json, String key, String fallback) {
        return json.has(key) && !json.isNull(key) ? json.optString(key) : fallback;
    }

    private static <T> List<T> copyOf(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static <T> void replace(List<T> list, List<T> content) {
        synchronized (list) {
            list.clear();
            list.addAll(content);
        }
    }

    private void loadImages(JSONArray array) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null && findImage(o.optString("key", null)) == null) {
                    addToList(images, new ControlImage(this, o.optInt("id"), o.optString("key", null)));
                }
            }
        }
    }

    private void loadUnits(JSONArray array) {
        if (array == null) {
            return;
        }
        List<Unit> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                Unit unit = findUnitById(o.optInt("deviceID"));
                if (unit == null) {
                    unit = new Unit(this);
                }
                unit.loadFromJson(o);
                list.add(unit);
            }
        }
        for (Unit unit : copyUnits()) {
            if (!list.contains(unit)) {
                unit.release();
            }
        }
        replace(units, list);
    }

    private void loadScenes(JSONArray array) {
        if (array == null) {
            return;
        }
        List<Scene2> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                Scene2 scene = findSceneById(o.optInt("sceneID"));
                if (scene != null && scene.getType2().ordinal() == o.optInt("type")) {
                    scene.loadFromJson(o);
                } else {
                    scene = Scene2.create(this, domain, o);
                }
                list.add(scene);
            }
        }
        replace(scenes, list);
    }

    private void loadEvents(JSONArray array) {
        if (array == null) {
            return;
        }
        List<SceneEvent> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                SceneEvent event = findEventById(o.optInt("id"));
                if (event == null) {
                    event = new SceneEvent(this);
                }
                event.readJson(o);
                list.add(event);
            }
        }
        replace(events, list);
    }

    public void importJson(JSONObject json, boolean notify) {
        loadFromJson(json, notify);
    }

    /**
     * Demo data is read with the demo type set first, so its units take the demo fixtures.
     */
    public void loadDemoJson(JSONObject json) {
        type = NetworkType.NetworkTypeDemo;
        loadFromJson(json, false);
        type = NetworkType.NetworkTypeDemo;
    }

    /**
     * The identity a user's access list keeps for this network; importJson reads it back.
     */
    public JSONObject exportIdentity() {
        JSONObject json = new JSONObject();
        try {
            loadFrom(json);
        } catch (JSONException e) {
            CasaLog.error(this + " exportIdentity " + e, e);
        }
        return json;
    }

    /**
     * Adds the identity to the given object, as AccessControl.toJson hands it over.
     */
    @Override
    public void loadFrom(JSONObject json) throws JSONException {
        json.put("id", id);
        json.put("uuid", uuid);
        json.put("name", name);
        json.put("type", type.ordinal());
        json.put("grade", grade.ordinal());
        json.put("hueMac", hueMac);
    }

    /**
     * The local form with the secrets masked, plus what the gateways report.
     */
    public JSONObject exportDiagnostic() {
        JSONObject json = toJson(true);
        try {
            mask(json, MASKED_KEYS);
            // Each key store entry holds a key too, and a password until the key is committed.
            JSONArray entries = json.has("keyStore") ? json.getJSONObject("keyStore").optJSONArray("keys") : null;
            for (int i = 0; entries != null && i < entries.length(); i++) {
                mask(entries.getJSONObject(i), "key", "password");
            }
            json.put("gateways", gatewayManager.buildDiagnostics());
        } catch (JSONException e) {
            CasaLog.error(this + " exportDiagnostic " + e, e);
        }
        return json;
    }

    public void restoreDiagnostic(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            json = new JSONObject(json.toString());
        } catch (JSONException e) {
            CasaLog.error(this + " restoreDiagnostic " + e, e);
            return;
        }
        unmask(json, MASKED_KEYS);
        JSONObject keyStore = json.optJSONObject("keyStore");
        JSONArray entries = keyStore != null ? keyStore.optJSONArray("keys") : null;
        for (int i = 0; entries != null && i < entries.length(); i++) {
            unmask(entries.optJSONObject(i), "key", "password");
        }
        loadFromJson(json, false);
    }

    /** Puts "******" in place of each of the keys that holds a value. */
    private static void mask(JSONObject json, String... keys) throws JSONException {
        for (String key : keys) {
            if (!json.isNull(key)) {
                json.put(key, "******");
            }
        }
    }

    /** Removes each of the keys that holds "******", so that no masked value is loaded. */
    static void unmask(JSONObject json, String... keys) {
        for (String key : keys) {
            if (json != null && "******".equals(json.opt(key))) {
                json.remove(key);
            }
        }
    }

    public void copyFrom(Network2 other) {
        FirmwareGrade own = grade;
        loadFromJson(other.toJson(true), true);
        grade = own;
    }

    // ---------------------------------------------------------------- identity

    public Domain getDomain() {
        return domain;
    }

    public Domain getOwner() {
        return getDomain();
    }

    public Casa getActivity() {
        return domain.getCasa();
    }

    public Casa getCasa() {
        return getActivity();
    }

    public int getPlaceIndex() {
        return placeIndex;
    }

    public void setPlaceIndex(int placeIndex) {
        this.placeIndex = placeIndex;
        markDirty();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        if (!UiUtils.equal((Object) id, (Object) this.id)) {
            this.id = id;
            notifyChanged();
        }
    }

    public String getUuidValue() {
        return uuid;
    }

    public void setUuid(String uuid) {
        if (!UiUtils.equal((Object) uuid, (Object) this.uuid)) {
            this.uuid = uuid;
            notifyChanged();
        }
    }

    public String name() {
        return name != null ? name : "";
    }

    public void setName(String name) {
        if (!UiUtils.equal((Object) name, (Object) this.name)) {
            this.name = name;
            notifyChanged();
        }
    }

    public NetworkType getType() {
        return type;
    }

    public void setType(NetworkType type) {
        if (type != null && type != this.type) {
            this.type = type;
            notifyChanged();
        }
    }

    public void setNetworkType(NetworkType type) {
        setType(type);
    }

    public NetworkType getSharingMode() {
        return getType();
    }

    public boolean isDemo() {
        return type == NetworkType.NetworkTypeDemo;
    }

    public NetworkMode getMode() {
        return mode;
    }

    public void setMode(NetworkMode mode) {
        if (mode != null && mode != this.mode) {
            this.mode = mode;
            notifyChanged();
        }
    }

    public NetworkMode getCapabilities() {
        return getMode();
    }

    public NetworkStatus getStatus2() {
        return status;
    }

    public void setStatus(NetworkStatus status) {
        if (status != this.status) {
            this.status = status;
            markDirty();
            dispatchSignal(EventType.networkWasChanged, this);
        }
    }

    public boolean isLoaded() {
        return status == NetworkStatus.NetworkStatusLoaded;
    }

    public boolean isInitialized() {
        return isLoaded();
    }

    /**
     * Marks the network not found until a sync finds it again.
     */
    public void markNotFound() {
        status = NetworkStatus.NetworkStatusNotFound;
    }

    public boolean isReachable() {
        return status != NetworkStatus.NetworkStatusNotFound;
    }

    public void setLoadProgress(float progress) {
        loadProgress = progress;
    }

    public FirmwareGrade getGrade() {
        return grade;
    }

    public FirmwareGrade getFirmwareGrade() {
        return getGrade();
    }

    public FirmwareGrade getDetails() {
        return getGrade();
    }

    public void setGrade(FirmwareGrade grade) {
        if (grade != null && grade != this.grade) {
            this.grade = grade;
            notifyChanged();
        }
    }

    public void setFirmwareGrade(FirmwareGrade grade) {
        setGrade(grade);
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int version) {
        if (version != protocolVersion) {
            protocolVersion = version;
            notifyChanged();
        }
    }

    /**
     * True when the network can be raised to the given protocol: it is below it, and its grade
     * reaches it (regular networks up to the fallback protocol).
     */
    public boolean supports(int protocol) {
        int highest = grade == FirmwareGrade.FirmwareGradeRegular ? FirmwareProtocol.fallback.getValue() : FirmwareProtocol.current.getValue();
        return protocolVersion < protocol && protocol <= highest;
    }

    public boolean supportsIdentify() {
        return protocolVersion >= FirmwareProtocol.ProtocolVersionWithBlinking.getValue();
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        if (revision != this.revision) {
            this.revision = revision;
            markDirty();
        }
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        if (generation != this.generation) {
            this.generation = generation;
            notifyChanged();
        }
    }

    public void bumpGeneration() {
        generation++;
        notifyChanged();
    }

    public void handleRevisionLimit() {
        bumpGeneration();
    }

    public void onRevisionLimit() {
        bumpGeneration();
    }

    public void onSettingsChanged() {
        notifyChanged();
    }

    public int getSyncMark() {
        return syncMark;
    }

    public void setSyncMark(int syncMark) {
        this.syncMark = syncMark;
    }

    public boolean isChanged() {
        return changed;
    }

    public int getChannelLow() {
        return channelLow;
    }

    public void setChannelLow(int channel) {
        if (channel != channelLow) {
            channelLow = channel;
            notifyChanged();
        }
    }

    public int getChannelHigh() {
        return channelHigh;
    }

    public void setChannelHigh(int channel) {
        if (channel != channelHigh) {
            channelHigh = channel;
            notifyChanged();
        }
    }

    /**
     * The two radio channels as units receive them: low channel in the low byte.
     */
    public short getChannels() {
        return (short) ((channelHigh & 0xff) << 8 | (channelLow & 0xff));
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        if (latitude != this.latitude) {
            this.latitude = latitude;
            notifyChanged();
        }
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        if (longitude != this.longitude) {
            this.longitude = longitude;
            notifyChanged();
        }
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        if (!UiUtils.equal((Object) timeZone, (Object) this.timeZone)) {
            this.timeZone = timeZone;
            notifyChanged();
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        if (!UiUtils.equal((Object) email, (Object) this.email)) {
            this.email = email;
            notifyChanged();
        }
    }

    public String getManagerPassword() {
        return managerPassword;
    }

    public void setManagerPassword(String password) {
        if (!UiUtils.equal((Object) password, (Object) managerPassword)) {
            managerPassword = password;
            notifyChanged();
        }
    }

    public String getGuestPassword() {
        return guestPassword;
    }

    public void setGuestPassword(String password) {
        if (!UiUtils.equal((Object) password, (Object) guestPassword)) {
            guestPassword = password;
            notifyChanged();
        }
    }

    public boolean isAllowPrototypes() {
        return allowPrototypes;
    }

    public boolean isPrototypesAllowed() {
        return isAllowPrototypes();
    }

    public boolean allowsPrototypes() {
        return isAllowPrototypes();
    }

    public void setAllowPrototypes(boolean allow) {
        if (allow != allowPrototypes) {
            allowPrototypes = allow;
            notifyChanged();
        }
    }

    public boolean isShowNearby() {
        return showNearby;
    }

    public void setShowNearby(boolean show) {
        if (show != showNearby) {
            showNearby = show;
            notifyChanged();
        }
    }

    public ControlImage getIcon() {
        return icon;
    }

    public void setIcon(ControlImage icon) {
        if (icon != this.icon) {
            this.icon = icon;
            if (icon != null) {
                addImage(icon, false);
            }
            notifyChanged();
        }
    }

    @Override
    public Bitmap getImage() {
        return icon != null ? icon.getBitmapOrDefault(null) : null;
    }

    public long getLastUpdateNotify() {
        return lastUpdateNotify;
    }

    public void setLastUpdateNotify(long time) {
        lastUpdateNotify = time;
        markDirty();
    }

    // ---------------------------------------------------------------- Hue, bridge and gateway

    public String getHueMac() {
        return hueMac;
    }

    public void setHueMac(String mac) {
        if (!UiUtils.equal((Object) mac, (Object) hueMac)) {
            hueMac = mac;
            notifyChanged();
        }
    }

    public String getHueUsername() {
        return hueUsername;
    }

    public void setHueUsername(String username) {
        if (!UiUtils.equal((Object) username, (Object) hueUsername)) {
            hueUsername = username;
            notifyChanged();
        }
    }

    public String getExternalBridgeUrl() {
        return bridgeUrl;
    }

    public String getBridgeUrl() {
        return getExternalBridgeUrl();
    }

    public void setBridgeUrl(String url) {
        if (!UiUtils.equal((Object) url, (Object) bridgeUrl)) {
            bridgeUrl = url;
            notifyChanged();
        }
    }

    public boolean isExternalBridgeEnabled() {
        return externalBridgeEnabled;
    }

    public boolean isEnabled() {
        return isExternalBridgeEnabled();
    }

    public void setExternalBridgeEnabled(boolean enabled) {
        if (enabled != externalBridgeEnabled) {
            externalBridgeEnabled = enabled;
            notifyChanged();
        }
    }

    /**
     * The token of the device that acts as gateway of this network; null when none does.
     */
    public void setGatewayToken(String token) {
        if (!UiUtils.equal((Object) token, (Object) gatewayToken)) {
            gatewayToken = token;
            notifyChanged();
        }
    }

    public NetworkGatewayState getGatewayState() {
        if (gatewayToken == null || gatewayToken.length() == 0) {
            return NetworkGatewayState.NetworkGatewayDisabled;
        }
        return gatewayToken.equals(domain.getToken()) ? NetworkGatewayState.NetworkGatewayEnabledOnThisDevice : NetworkGatewayState.NetworkGatewayEnabledOnOtherDevice;
    }

    public boolean isThisDeviceGateway() {
        return getGatewayState() == NetworkGatewayState.NetworkGatewayEnabledOnThisDevice;
    }

    /**
     * A network whose gateway is this device stays connected while the app is in the background.
     */
    public boolean isKeptAlive() {
        return isThisDeviceGateway();
    }

    public boolean isRemote() {
        return getGatewayState() == NetworkGatewayState.NetworkGatewayEnabledOnOtherDevice;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String name) {
        if (!UiUtils.equal((Object) name, (Object) deviceName)) {
            deviceName = name;
            notifyChanged();
        }
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setNotify(boolean enabled) {
        if (enabled != notifyEnabled) {
            notifyEnabled = enabled;
            notifyChanged();
        }
    }

    public boolean hasLoggingEnabled() {
        return logging;
    }

    public void setLogging(boolean enabled) {
        if (enabled != logging) {
            logging = enabled;
            notifyChanged();
        }
    }

    public boolean hasSensorLogging() {
        return sensorLogging;
    }

    public void setSensorLogging(boolean enabled) {
        if (enabled != sensorLogging) {
            sensorLogging = enabled;
            notifyChanged();
        }
    }

    public GatewayManager getGatewayManager() {
        return gatewayManager;
    }

    public GatewayManager getGateway() {
        return getGatewayManager();
    }

    /**
     * The gateway reaches the units from here: Bluetooth, Hue, a local gateway, or the demo.
     */
    public boolean isGatewayLocal() {
        return isDemo() || gatewayManager.getBluetoothGateway() != null || gatewayManager.getHueGateway() != null || gatewayManager.getLocalGateway() != null;
    }

    public NearbyUnits getCacheHelper() {
        return cacheHelper;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        if (offline != this.offline) {
            this.offline = offline;
            dispatchSignal(EventType.networkOnlineChanged, this);
        }
    }

    public boolean isDetached() {
        return detached;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    /**
     * Opens the network: its gateways connect and the domain timer drives them from now on.
     */
    public void connectGateway() {
        connected = true;
        offline = false;
        gatewayManager.connect();
        gatewayManager.onStart();
    }

    /**
     * Closes the network: gateways are reset and dropped, and the units lose their runtime state.
     */
    public void resetState() {
        connected = false;
        gatewayManager.onReset();
        gatewayManager.reset();
        for (Unit unit : copyUnits()) {
            unit.reset(false);
        }
        cacheHelper.setUnits(new ArrayList<>());
    }

    /**
     * Called by the domain timer every 500 ms.
     */
    public void periodicTick() {
        if (connected) {
            gatewayManager.onIdle();
        }
    }

    /**
     * Removes this device as gateway of the network.
     */
    public void removeGateway(ResultListener listener) {
        setGatewayToken(null);
        gatewayManager.stopRemoteSession();
        gatewayManager.setRemoteSession(false);
        refresh((StateListener) null);
        finishConnect(listener, true);
    }

    /**
     * Queues the callback until the network's gateway has synced (runNextCallback): a command run
     * as the network opens would reach no gateway yet.
     */
    public void runWhenReady(Runnable callback) {
        addToList(readyCallbacks, callback);
    }

    /**
     * Runs the oldest callback queued by runWhenReady; NetworkConfiguration calls it once the
     * gateway holds the current configuration.
     */
    public void runNextCallback() {
        Runnable next = null;
        synchronized (readyCallbacks) {
            if (readyCallbacks.size() > 0) {
                next = readyCallbacks.remove(0);
            }
        }
        if (next != null) {
            getActivity().runOnUiThread(next);
        }
    }

    // ---------------------------------------------------------------- site

    public Site getSiteObject() {
        return site;
    }

    public Site getSite() {
        return getSiteObject();
    }

    public String getSiteId() {
        return site != null ? site.getSiteId() : siteId;
    }

    public boolean isSiteBound() {
        return getSiteId() != null;
    }

    public void setSite(Site site, boolean notify) {
        this.site = site;
        this.siteId = site != null ? site.getSiteId() : null;
        if (notify) {
            notifyChanged();
        } else {
            markDirty();
        }
    }

    public void detachSite() {
        setSite(null, true);
        dispatchSignal(EventType.networkWasChanged, this);
    }

    /**
     * Links the network with the site of its stored site id, once the user's sites are known.
     */
    public void resolveSite() {
        if (siteId != null && site == null) {
            Site found = domain.findProfile(siteId);
            if (found != null && !found.getNetworks().contains(this)) {
                found.getNetworks().add(this);
                setSite(found, false);
                found.invalidate();
            }
        }
    }

    // ---------------------------------------------------------------- units

    private static <T> void addToList(List<T> list, T item) {
        synchronized (list) {
            if (!list.contains(item)) {
                list.add(item);
            }
        }
    }

    public List<Unit> copyUnits() {
        return copyOf(units);
    }

    @Override
    public List<Unit> getUnits() {
        return copyUnits();
    }

    public List<Unit> getAllUnits() {
        return copyUnits();
    }

    public List<Unit> getUnitList() {
        return copyUnits();
    }

    public Unit findUnitById(int deviceId) {
        for (Unit unit : copyUnits()) {
            if (unit.getDeviceId() == deviceId) {
                return unit;
            }
        }
        return null;
    }

    public Unit getUnitById(int deviceId) {
        return findUnitById(deviceId);
    }

    /**
     * The unit of a Hue light: deviceId is the light's id on its bridge, kept as the unit's Hue id.
     */
    public Unit findUnitByDeviceId(int deviceId) {
        for (Unit unit : copyUnits()) {
            if (unit.getHueId() == deviceId) {
                return unit;
            }
        }
        return null;
    }

    public Unit findUnitByAddress(MacAddress address) {
        if (address != null) {
            for (Unit unit : copyUnits()) {
                if (address.equals(unit.getAddress())) {
                    return unit;
                }
            }
        }
        return null;
    }

    public Unit findUnitByAddress(String address) {
        return findUnitByAddress(MacAddress.parse(address));
    }

    public Unit findUnit(MacAddress address) {
        return findUnitByAddress(address);
    }

    public List<Unit> getUnitsByType(FixtureType fixtureType) {
        List<Unit> list = new ArrayList<>();
        for (Unit unit : copyUnits()) {
            if (unit.getFixture().getType() == fixtureType) {
                list.add(unit);
            }
        }
        return list;
    }

    public List<Unit> getSensors(boolean includeHidden) {
        List<Unit> list = new ArrayList<>();
        for (Unit unit : copyUnits()) {
            if (unit.getFixture().isSensorType() && (includeHidden || !unit.isHidden())) {
                list.add(unit);
            }
        }
        return list;
    }

    public List<Unit> getSwitches(boolean includeHidden) {
        List<Unit> list = new ArrayList<>();
        for (Unit unit : copyUnits()) {
            if (unit.getFixture().isSwitchType() && (includeHidden || !unit.isHidden())) {
                list.add(unit);
            }
        }
        return list;
    }

    public List<Unit> getSortedFixtures(boolean includeHidden) {
        List<Unit> list = getSensors(includeHidden);
        Collections.sort(list, new UnitNameComparator(this));
        return list;
    }

    public List<Unit> getSortedUnits(boolean includeHidden) {
        List<Unit> list = getSwitches(includeHidden);
        Collections.sort(list, new UnitNameComparator2(this));
        return list;
    }

    public int countOnlineUnits(boolean includeHidden) {
        int count = 0;
        for (Unit unit : copyUnits()) {
            if (unit.isOnline() && (includeHidden || !unit.isHidden())) {
                count++;
            }
        }
        return count;
    }

    public int countSensorUnits() {
        return getSensors(true).size();
    }

    public int countNearbyUnits() {
        return cacheHelper.getUnits().size();
    }

    public boolean hasReadyUnit() {
        for (Unit unit : copyUnits()) {
            if (unit.isOnline()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPresenceSensors() {
        for (Unit unit : copyUnits()) {
            if (unit.getFixture().hasPresenceSensor()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any unit has elements: FixtureComposite.hasMultiple over the network's units.
     */
    public boolean hasElements() {
        return hasMultiple();
    }

    public boolean hasFirmwareElements() {
        return grade == FirmwareGrade.FirmwareGradeExtended && hasElements();
    }

    private static boolean supportsTemperature(Unit unit, int[] range) {
        for (FixtureControl control : unit.getFixture().getControls()) {
            if (control instanceof TemperatureControl) {
                if (range != null && range.length == 2) {
                    range[0] = Math.min(range[0], ((TemperatureControl) control).getMinValue());
                    range[1] = Math.max(range[1], ((TemperatureControl) control).getMaxValue());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when any unit has a colour temperature control. A two-element range receives the
     * lowest minimum and highest maximum; the caller fills it with MAX_VALUE and 0 first.
     */
    public boolean supportsColorTemperature(int[] range) {
        boolean found = false;
        for (Unit unit : copyUnits()) {
            found |= supportsTemperature(unit, range);
        }
        return found;
    }

    /**
     * True when some group holds units that all have a colour temperature control.
     */
    public boolean groupsSupportColorTemperature() {
        for (Cell group : getCellList()) {
            List<Unit> members = group.getUnits();
            boolean all = members.size() > 0;
            for (Unit unit : members) {
                all &= supportsTemperature(unit, null);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    public int maxUnitLevel() {
        int max = 0;
        for (SceneEvent event : getEventList()) {
            max = Math.max(max, event.getSiteId(true));
        }
        return max;
    }

    /**
     * A unit joins the network and, when it has a level control, the top of the cell tree; a unit
     * whose fixture is still loading (a Hue light without a catalog entry) joins it once the
     * fixture arrives.
     */
    public void addUnit(Unit unit) {
        if (unit == null || units.contains(unit)) {
            return;
        }
        addToList(units, unit);
        joinCells(unit);
        if (!unit.getFixture().isLoaded()) {
            domain.loadFixture(unit.getFixture(), loaded -> joinCells(unit));
        }
        dispatchSignal(EventType.unitWasAdded, unit);
        notifyChanged();
    }

    private void joinCells(Unit unit) {
        if (units.contains(unit) && unit.hasLevelControl() && rootCell.findByUnit(unit) == null) {
            rootCell.appendChild(new Cell(unit), true);
        }
    }

    /**
     * A unit cell whose unit has no level control yet is left out of the loaded cells: they are
     * read again once no unit's fixture is loading, unless a newer record was loaded meanwhile.
     * While a unit's fixture is not found, the record keeps the cells as loaded.
     */
    private void joinCells(JSONObject cells) {
        if (cells != loadingCells || hasFixture(FixtureStatus.FixtureStatusLoading)) {
            return;
        }
        loadingCells = hasFixture(FixtureStatus.FixtureStatusNotFound) ? cells : null;
        rootCell.loadFromJson(cells);
        dispatchSignal(EventType.networkWasChanged, this);
    }

    private boolean hasFixture(FixtureStatus status) {
        for (Unit unit : copyUnits()) {
            if (unit.getFixture().getStatus() == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * The unit leaves its cell, the other units and the scenes forget it, and it is released.
     */
    public void removeUnit(Unit unit) {
        boolean removed;
        synchronized (units) {
            removed = units.remove(unit);
        }
        if (!removed) {
            return;
        }
        Cell cell = rootCell.findByUnit(unit);
        if (cell != null) {
            cell.removeFromParent(true);
        }
        for (Unit other : copyUnits()) {
            other.onUnitRemoved(unit);
        }
        for (Scene2 scene : getSceneList()) {
            scene.onFixtureRemoved(unit);
        }
        unit.release();
        dispatchSignal(EventType.unitWasRemoved, unit);
        notifyChanged();
    }

    public void onUnitDetached(Unit unit) {
        dispatchSignal(EventType.unitWasChanged, unit);
    }

    private int nextDeviceId() {
        int max = 0;
        for (Unit unit : copyUnits()) {
            max = Math.max(max, unit.getDeviceId());
        }
        return max + 1;
    }

    /**
     * The unit a pairing device becomes: the one with its address, or a new one with the next
     * device id and the device's fixture.
     */
    public Unit resolveUnit(BluetoothGatewayDevice device, Cell cell) {
        Unit unit = findUnitByAddress(device.getGatewayModel());
        if (unit == null) {
            unit = new Unit(this);
            unit.setSuppressChanges(true);
            unit.setDeviceId(nextDeviceId());
            unit.setAddress(device.getGatewayModel());
            if (device.getScene() != null) {
                unit.setFixture(device.getScene());
                unit.setType(device.getScene().getId());
            }
            unit.initModes();
            unit.setSuppressChanges(false);
        }
        return unit;
    }

    /**
     * A successful pairing adds the unit, inside the given group when there is one. The unit takes
     * the device's address and the device, also when it replaces another lamp.
     */
    public void finishUnitPairing(Unit unit, Cell cell, BluetoothGatewayDevice device, boolean success) {
        if (!success || unit == null) {
            return;
        }
        unit.setAddress(device.getGatewayModel());
        unit.setDevice(device);
        if (cell != null && cell.getCellType() == CellType.CellTypeGroup && rootCell.findByUnit(unit) == null) {
            cell.appendChild(new Cell(unit), true);
        }
        addUnit(unit);
        unit.markChanged(true, true);
    }

    /**
     * Adds a battery-free switch or sensor by its DMC code ("<model>ID<id>OOB<key>"): the unit
     * takes the catalog fixture of the model, the id as address, the key and the sequence counter,
     * and is linked to the given unit.
     */
    public void addDeviceByCode(String code, int counter, Unit linked, boolean sensor) {
        int idAt = code.indexOf("ID");
        int keyAt = code.indexOf("OOB");
        String id = idAt > 0 && keyAt > idAt ? code.substring(idAt + 2, keyAt) : "";
        Fixture fixture = idAt > 0 ? domain.getFixtureByKey(code.substring(0, idAt)) : null;
        // The id is 8 or 12 hex digits, the model one of the catalog's.
        if (!id.matches("[0-9A-Fa-f]{8}([0-9A-Fa-f]{4})?") || fixture == null) {
            CasaLog.error(this + " addDeviceByCode: bad code " + code, null);
            return;
        }
        Unit unit = new Unit(this);
        unit.setSuppressChanges(true);
        unit.setDeviceId(nextDeviceId());
        // An 8-digit id is the 4 id bytes; the address puts the type's prefix before them: E2 15
        // for the PTM 215B switch, E5 00 for the EMDCB sensor.
        unit.setAddress(MacAddress.parse(id.length() == 8 ? (sensor ? "E500" : "E215") + id : id));
        unit.setFixture(fixture);
        unit.setType(fixture.getId());
        unit.setSecurityKey(code.substring(keyAt + 3));
        unit.setSequenceCounter(counter);
        unit.setLinkedUnit(linked);
        unit.setSuppressChanges(false);
        CasaLog.info(this + " addDeviceByCode sensor=" + sensor + " unit=" + unit);
        addUnit(unit);
    }

    public void addByCode(String code, int counter, Unit linked, boolean sensor) {
        addDeviceByCode(code, counter, linked, sensor);
    }

    // ---------------------------------------------------------------- cells

    public Cell getRootCell() {
        return rootCell;
    }

    public Cell getCells() {
        return getRootCell();
    }

    private static void collectGroups(Cell cell, List<Cell> into) {
        for (Cell child : cell.getGroupChildren()) {
            into.add(child);
            collectGroups(child, into);
        }
    }

    /**
     * Every group of the cell tree, depth first.
     */
    public List<Cell> getCellList() {
        List<Cell> list = new ArrayList<>();
        collectGroups(rootCell, list);
        return list;
    }

    public List<Cell> getGroups() {
        return getCellList();
    }

    public Cell findCellById(int groupId) {
        if (groupId > 0) {
            for (Cell cell : getCellList()) {
                if (cell.getGroupId() == groupId) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * The lowest group id no group uses yet.
     */
    public int allocateControlId() {
        int groupId = 1;
        while (findCellById(groupId) != null) {
            groupId++;
        }
        return groupId;
    }

    // ---------------------------------------------------------------- scenes

    public List<Scene2> getSceneList() {
        return copyOf(scenes);
    }

    public List<Scene2> getScenes(boolean includeHidden) {
        List<Scene2> list = new ArrayList<>();
        for (Scene2 scene : getSceneList()) {
            if (includeHidden || !scene.isHidden()) {
                list.add(scene);
            }
        }
        return list;
    }

    public List<Scene2> getSortedScenes(boolean includeHidden) {
        List<Scene2> list = getScenes(includeHidden);
        Collections.sort(list, (a, b) -> Integer.compare(a.position(), b.position()));
        return list;
    }

    /**
     * Scenes a conditional scene can switch to: the regular ones.
     */
    public List<Scene2> getConditionScenes() {
        List<Scene2> list = new ArrayList<>();
        for (Scene2 scene : getSortedScenes(true)) {
            if (scene.getType2() == SceneType.SceneTypeRegular) {
                list.add(scene);
            }
        }
        return list;
    }

    /**
     * Scenes an animation can use as steps: the same regular ones.
     */
    public List<Scene2> getStepScenes() {
        return getConditionScenes();
    }

    public List<Scene2> copyScenesWithGroup() {
        List<Scene2> list = new ArrayList<>();
        for (Scene2 scene : getSceneList()) {
            if (scene.getSiteSceneId() > 0) {
                list.add(scene);
            }
        }
        return list;
    }

    public Scene2 findSceneById(int sceneId) {
        if (sceneId > 0) {
            for (Scene2 scene : getSceneList()) {
                if (scene.getSceneId() == sceneId) {
                    return scene;
                }
            }
        }
        return null;
    }

    public Scene2 getSceneById(int sceneId) {
        return findSceneById(sceneId);
    }

    public Scene2 findSceneByGroup(int siteSceneId) {
        if (siteSceneId > 0) {
            for (Scene2 scene : getSceneList()) {
                if (scene.getSiteSceneId() == siteSceneId) {
                    return scene;
                }
            }
        }
        return null;
    }

    public Scene2 getSceneBySiteId(int siteSceneId) {
        return findSceneByGroup(siteSceneId);
    }

    public Scene2 getSceneByName(String sceneName) {
        for (Scene2 scene : getSceneList()) {
            if (sceneName != null && sceneName.equals(scene.name())) {
                return scene;
            }
        }
        return null;
    }

    public List<Scene2> findScenesUsing(Unit unit) {
        List<Scene2> list = new ArrayList<>();
        for (Scene2 scene : getSceneList()) {
            if (scene.isFixtureUsed(unit)) {
                list.add(scene);
            }
        }
        return list;
    }

    public int maxSceneGroup() {
        int max = 0;
        for (Scene2 scene : getSceneList()) {
            max = Math.max(max, scene.getSiteSceneId());
        }
        return max;
    }

    /**
     * A scene without an id gets the lowest free one (ids are sent as one byte) and the last
     * position.
     */
    public void addScene(Scene2 scene, int siteSceneId, boolean notify) {
        if (scene == null || scenes.contains(scene)) {
            return;
        }
        int sceneId = scene.getSceneId();
        if (sceneId == 0 || findSceneById(sceneId) != null) {
            sceneId = 1;
            while (findSceneById(sceneId) != null && sceneId < 255) {
                sceneId++;
            }
        }
        scene.configure(sceneId, siteSceneId, scenes.size(), this);
        addToList(scenes, scene);
        if (notify) {
            dispatchSignal(EventType.sceneWasAdded, scene);
        }
        notifyChanged();
    }

    /**
     * The scene leaves the list; the other scenes, the events and the units forget it.
     */
    public void removeScene(Scene2 scene) {
        boolean removed;
        synchronized (scenes) {
            removed = scenes.remove(scene);
        }
        if (!removed) {
            return;
        }
        for (Scene2 other : getSceneList()) {
            other.onSceneRemoved(scene);
        }
        for (SceneEvent event : getEventList()) {
            event.removeScene(scene);
        }
        for (Unit unit : copyUnits()) {
            unit.refreshForScene(scene);
        }
        dispatchSignal(EventType.sceneWasRemoved, scene);
        notifyChanged();
    }

    /**
     * Switches the scene on through the gateways, or off.
     */
    public void activateScene(Scene2 scene, boolean on) {
        if (scene != null) {
            gatewayManager.setLevelScene(on ? 1.0f : 0.0f, scene);
        }
    }

    // ---------------------------------------------------------------- events

    public List<SceneEvent> getEventList() {
        return copyOf(events);
    }

    public List<SceneEvent> getSchedules() {
        return getEventList();
    }

    /**
     * Events of this network alone, not shared with the site.
     */
    public List<SceneEvent> getUnsetEvents() {
        List<SceneEvent> list = new ArrayList<>();
        for (SceneEvent event : getEventList()) {
            if (event.getSiteId(true) == 0) {
                list.add(event);
            }
        }
        return list;
    }

    /**
     * Events shared with the site, that is with a site id.
     */
    public List<SceneEvent> copyEventsWithUsage() {
        List<SceneEvent> list = new ArrayList<>();
        for (SceneEvent event : getEventList()) {
            if (event.getSiteId(true) > 0) {
                list.add(event);
            }
        }
        return list;
    }

    public SceneEvent findEventById(int eventId) {
        for (SceneEvent event : getEventList()) {
            if (event.getId() == eventId) {
                return event;
            }
        }
        return null;
    }

    /**
     * The copy of a site event (the site calls its events groups) in this network.
     */
    public SceneEvent findEventBySiteId(int siteId) {
        if (siteId > 0) {
            for (SceneEvent event : getEventList()) {
                if (event.getSiteId(true) == siteId) {
                    return event;
                }
            }
        }
        return null;
    }

    private int nextEventId() {
        int eventId = 1;
        while (findEventById(eventId) != null) {
            eventId++;
        }
        return eventId;
    }

    public void addEvent(SceneEvent event, int siteId, boolean notify) {
        insertEvent(event, siteId, events.size(), notify);
    }

    /**
     * Inserts the event at the given position with a new id; it keeps its site id.
     */
    public void insertEvent(SceneEvent event, int position, boolean notify) {
        insertEvent(event, event.getSiteId(true), position, notify);
    }

    private void insertEvent(SceneEvent event, int siteId, int position, boolean notify) {
        if (event == null) {
            return;
        }
        event.init(nextEventId(), siteId, this);
        synchronized (events) {
            events.add(Math.max(0, Math.min(position, events.size())), event);
        }
        if (notify) {
            notifyChanged();
        }
    }

    /**
     * The schedule's delete (RemoveUnitCallback) calls removeEvent by this name.
     */
    public void updateEvent(SceneEvent event, boolean notify) {
        removeEvent(event, notify);
    }

    public void removeEvent(SceneEvent event, boolean notify) {
        boolean removed;
        synchronized (events) {
            removed = events.remove(event);
        }
        if (removed && notify) {
            notifyChanged();
        }
    }

    public void setEvents(List<SceneEvent> list) {
        replace(events, list);
        notifyChanged();
    }

    // ---------------------------------------------------------------- photos, images, profiles

    public List<Photo> getPhotos() {
        return copyOf(photos);
    }

    public List<Photo> getPhotoList() {
        return getPhotos();
    }

    public List<Photo> getGallery() {
        return getPhotos();
    }

    public Photo findPhoto(String key) {
        for (Photo photo : getPhotos()) {
            if (key != null && key.equals(photo.getKey())) {
                return photo;
            }
        }
        return null;
    }

    public void addPhoto(Photo photo) {
        if (photo != null && !photos.contains(photo)) {
            addToList(photos, photo);
            dispatchSignal(EventType.photoWasAdded, photo);
            notifyChanged();
        }
    }

    public void removePhoto(Photo photo) {
        boolean removed;
        synchronized (photos) {
            removed = photos.remove(photo);
        }
        if (removed) {
            dispatchSignal(EventType.photoWasRemoved, photo);
            notifyChanged();
        }
    }

    public ControlImage findImage(String key) {
        if (key != null) {
            for (ControlImage image : copyOf(images)) {
                if (key.equals(image.getKey())) {
                    return image;
                }
            }
        }
        return null;
    }

    /**
     * The image stored under key, created and listed when none is.
     */
    public ControlImage imageFor(String key) {
        ControlImage image = findImage(key);
        if (image == null && key != null) {
            image = new ControlImage(this, nextImageId(), key);
            addToList(images, image);
        }
        return image;
    }

    private int nextImageId() {
        int max = 0;
        for (ControlImage image : copyOf(images)) {
            max = Math.max(max, image.getId());
        }
        return max + 1;
    }

    /**
     * A new image with the next id, keyed by that id until the cloud gives it its own key.
     */
    public ControlImage createLink() {
        ControlImage image = new ControlImage(this, nextImageId(), null);
        image.updateKeyFromId();
        return image;
    }

    public ControlImage createIcon() {
        return createLink();
    }

    public void addImage(ControlImage image, boolean notify) {
        if (image != null && !images.contains(image)) {
            addToList(images, image);
            if (notify) {
                notifyChanged();
            }
        }
    }

    public void saveImage(ControlImage image, boolean notify) {
        addImage(image, notify);
    }

    public void removeImage(ControlImage image) {
        boolean removed;
        synchronized (images) {
            removed = images.remove(image);
        }
        if (removed) {
            notifyChanged();
        }
    }

    public List<CircadianProfile> getProfiles() {
        return copyOf(profiles);
    }

    /**
     * A profile with id 0 gets the next free id. The network is marked changed, so its configuration
     * carries the profile.
     */
    public void addCircadianProfile(CircadianProfile profile) {
        if (profile.getId() == 0) {
            profile.setId(allocateProfileId());
        }
        addToList(profiles, profile);
        notifyChanged();
    }

    public void removeCircadianProfile(CircadianProfile profile) {
        boolean removed;
        synchronized (profiles) {
            removed = profiles.remove(profile);
        }
        if (removed) {
            notifyChanged();
        }
    }

    public int allocateProfileId() {
        int profileId = 1;
        boolean used = true;
        while (used) {
            used = false;
            for (CircadianProfile profile : getProfiles()) {
                if (profile.getId() == profileId) {
                    used = true;
                    profileId++;
                    break;
                }
            }
        }
        return profileId;
    }

    // ---------------------------------------------------------------- settings

    public NetworkSettings getOrCreateSettings() {
        if (settings == null) {
            settings = new NetworkSettings(this);
        }
        return settings;
    }

    public NetworkSettings getBeaconConfig() {
        return getOrCreateSettings();
    }

    /**
     * The security flags (unpairing, updates, visibility) that secured networks send to units.
     */
    public NetworkSettings2 getSettings() {
        return security;
    }

    /**
     * Extended networks carry a key store and send the security flags.
     */
    public boolean isSecured() {
        return grade == FirmwareGrade.FirmwareGradeExtended;
    }

    public boolean hasBeacons() {
        return settings != null && settings.getBeacon() != null && settings.getBeacon().isEnabled();
    }

    public boolean restoresLastLevel() {
        ControlSettings control = settings != null ? settings.getControl() : null;
        return control == null || control.getUseLastLevels();
    }

    public boolean canUpdateFirmware() {
        return isManager() && security.isAllowUpdates();
    }

    // ---------------------------------------------------------------- keys

    public byte[] getManagerKey() {
        return managerKey;
    }

    public byte[] getVisitorKey() {
        return visitorKey;
    }

    /**
     * Images are stored in the cloud encrypted with the visitor key, which every member holds.
     */
    public byte[] getEncryptionKey() {
        return getVisitorKey();
    }

    public int getNetworkKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
        markDirty();
    }

    public KeyStore getOrCreateKeyStore() {
        if (keyStore == null) {
            keyStore = new KeyStore(this);
            keyStore.initForNetworkType(type);
        }
        return keyStore;
    }

    public Network2 getKeyManager() {
        return this;
    }

    public KeyStore getKeyStore() {
        return getOrCreateKeyStore();
    }

    /**
     * A copy to edit; committing it makes it the network's key store.
     */
    public KeyStore copyKeys() {
        return getOrCreateKeyStore().copy();
    }

    /**
     * The store being committed while a commit runs, else the network's own.
     */
    public KeyStore getActiveKeyStore() {
        return pendingKeyStore != null ? pendingKeyStore : getOrCreateKeyStore();
    }

    public KeyStore getPendingKeyStore() {
        return pendingKeyStore;
    }

    public KeyStore getKeyStorePending() {
        return getPendingKeyStore();
    }

    public void setPendingKeyStore(KeyStore store) {
        pendingKeyStore = store;
    }

    /**
     * The entry of this device's login key, else the key with the highest role.
     */
    public KeyStore.KeyEntry getKeyStoreEntry() {
        KeyStore store = getOrCreateKeyStore();
        KeyStore.KeyEntry entry = store.findEntryById(keyId);
        return entry != null ? entry : store.findHighestRoleKey();
    }

    public void saveKeyStore(KeyStore store) {
        keyStore = store;
        markDirty();
    }

    public void onKeyStoreCommitted() {
        notifyChanged();
    }

    public void endKeyStoreCommit() {
        dispatchSignal(EventType.networkWasChanged, this);
    }

    /**
     * Access can be restored from the cloud for shared networks with a key store.
     */
    public boolean isRestorable() {
        return id != null && isSecured();
    }

    /**
     * While a key store commit runs the gateway configuration waits.
     */
    public boolean isUpdating() {
        return pendingKeyStore != null;
    }

    public boolean isLocked() {
        return isUpdating();
    }

    /**
     * Makes a newly created network ready for use: its uuid (the 48-bit network id its lamps are
     * paired with and advertise, as 12 hex digits) and keys, the admin role for its creator, and
     * the key store of extended networks.
     */
    public void prepare() {
        if (uuid == null) {
            uuid = UiUtils.toHex(UiUtils.randomBytes(6));
        }
        if (managerKey == null) {
            managerKey = UiUtils.randomBytes(16);
        }
        if (visitorKey == null) {
            visitorKey = UiUtils.randomBytes(16);
        }
        role = AccessRole.RoleAdmin;
        if (grade == FirmwareGrade.FirmwareGradeExtended) {
            getOrCreateKeyStore();
        }
        status = NetworkStatus.NetworkStatusLoaded;
        notifyChanged();
    }

    // ---------------------------------------------------------------- access role

    /**
     * The role of the login, raised by the role the signed-in user holds for the network or its
     * site.
     */
    public AccessRole getRole() {
        UserAccount user = domain.getUser();
        AccessRole userRole = user != null ? user.getRoleFor(this) : AccessRole.RoleDenied;
        return userRole.includes(role) ? userRole : role;
    }

    public void setRole(AccessRole role) {
        if (role != null && role != this.role) {
            this.role = role;
            markDirty();
            dispatchSignal(EventType.networkWasChanged, this);
        }
    }

    /**
     * Sets the role and reports to the listener once it is stored.
     */
    public void setRole(AccessRole role, ResultListener listener) {
        setRole(role);
        finishConnect(listener, true);
    }

    public boolean hasAccess(AccessRole needed) {
        return getRole().includes(needed);
    }

    public boolean hasRole(AccessRole needed) {
        return hasAccess(needed);
    }

    public boolean isAdmin() {
        return hasAccess(AccessRole.RoleAdmin);
    }

    public boolean hasAdminAccess() {
        return isAdmin();
    }

    public boolean isManager() {
        return hasAccess(AccessRole.RoleManager);
    }

    public boolean isEditable() {
        return isManager();
    }

    /**
     * A user who may only read and control.
     */
    public boolean isVisitor() {
        return hasAccess(AccessRole.RoleUser) && !isManager();
    }

    public boolean isControllable() {
        return isLoaded() && hasAccess(AccessRole.RoleUser);
    }

    /**
     * Reports true at once when the role is held; otherwise asks for a password that gives it. A
     * login that already exists is replaced by the new one.
     */
    public void requireRole(AccessRole needed, ResultListener listener) {
        if (hasAccess(needed)) {
            finishConnect(listener, true);
        } else {
            showPasswordDialog(false, needed, 0, listener, session != null);
        }
    }

    public void requestRole(AccessRole needed, ResultListener listener) {
        requireRole(needed, listener);
    }

    public void requestAccess(AccessRole needed, ResultListener listener) {
        requireRole(needed, listener);
    }

    public void checkAccess(AccessRole needed, ResultListener listener) {
        requireRole(needed, listener);
    }

    // ---------------------------------------------------------------- login and connect

    public String getSession() {
        return session;
    }

    public void setSessionValue(String session) {
        this.session = session;
        markDirty();
    }

    public void resetSession() {
        session = null;
        gatewayManager.stopRemoteSession();
        gatewayManager.setRemoteSession(false);
        markDirty();
    }

    /**
     * Forgets the login of this device, so the next connect logs in anew.
     */
    public void clearIdentity() {
        session = null;
        keyId = 0;
        markDirty();
    }

    public String getPassword() {
        return userLogin;
    }

    public void setUserLogin(String password) {
        userLogin = password;
        markDirty();
    }

    /**
     * Reports the outcome to the listener on the UI thread.
     */
    void finishConnect(ResultListener listener, boolean success) {
        if (listener != null) {
            getActivity().runOnUiThread(new RefreshTask(this, listener, success));
        }
    }

    /**
     * Loads the network and checks that the user may use it; a password is asked for when not.
     */
    public void connect(ResultListener listener) {
        refresh(new ConnectCallback(this, AccessRole.RoleUser, listener, 0, false));
    }

    /**
     * Loads the network again; the listener hears whether it is loaded.
     */
    public void connect(StateListener listener) {
        refresh(listener);
    }

    public void checkLogin(ResultListener listener) {
        connect(listener);
    }

    public void requestLogin(ResultListener listener) {
        promptConnect(listener, false);
    }

    public void reconnect(StateListener listener) {
        resetSession();
        refresh(listener);
    }

    /**
     * After a successful login the network connects; otherwise the email login is offered again.
     * The domain's default network, which Networks > Log in asks with, is none of the domain's
     * networks and has nothing to connect: the login has added the shared networks.
     */
    public void promptConnect(ResultListener listener, boolean loggedIn) {
        if (loggedIn && !domain.getNetworksSnapshot().contains(this)) {
            finishConnect(listener, true);
        } else if (loggedIn) {
            connect(listener);
        } else {
            showLoginDialog(listener);
        }
    }

    void fetchOrWithScreenName(ResultListener listener, boolean loggedIn) {
        promptConnect(listener, loggedIn);
    }

    /**
     * Logs in with the password just typed and checks the role again.
     */
    void login(AccessRole needed, int attempt, ResultListener listener, boolean replace) {
        if (needsReauth) {
            needsReauth = false;
            session = null;
        }
        refresh(new ConnectCallback(this, needed, listener, attempt, replace));
    }

    /**
     * Asks the cloud to mail the network password to the network's admin email.
     */
    void requestPasswordReset(ResultListener listener) {
        domain.getCloudConnector().resetPasswordWithNetwork(this, new PasswordResetCallback2(this, listener));
    }

    /**
     * The password is mailed when the network has an admin email; otherwise access is restored
     * through a nearby gateway.
     */
    void connectOrResolve(ResultListener listener) {
        if (email != null) {
            requestPasswordReset(listener);
        } else {
            refresh(new RestoreAccessCallback(this, revision, listener));
        }
    }

    /**
     * Restores admin access by letting the nearby gateway check a cloud signature.
     */
    void checkGatewayAccess(ResultListener listener) {
        BluetoothGateway gateway = gatewayManager.getBluetoothGateway();
        RestoreAccessAuthCallback callback = new RestoreAccessAuthCallback(this, listener);
        if (gateway != null) {
            gateway.onConfigRead(callback);
        } else {
            callback.onResult(false);
        }
    }

    /**
     * Networks > Log in (on the domain's default network): the e-mail login to the networks shared
     * with that account.
     */
    public void handleBluetoothEvent(ResultListener listener) {
        showLoginDialog(listener);
    }

    private EditText createInput(Casa casa, int hint, boolean password) {
        EditText input = new EditText(casa);
        input.setSingleLine();
        input.setHint(hint);
        input.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        UiUtils.setupEditText(casa, input);
        return input;
    }

    /**
     * Asks for the network password. Login tries it, Cancel reports false, and Reset mails the
     * password or restores access.
     */
    void showPasswordDialog(boolean failed, AccessRole needed, int attempt, ResultListener listener, boolean replace) {
        Casa casa = getActivity();
        EditText input = createInput(casa, R.string.placeholder_requiredPassword, true);
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(casa, -1, name(), failed ? R.string.user_login_failed : R.string.msg_enterUserPassword, null,
                R.string.btn_login, new RetryConnectListener(this, input, replace, needed, attempt, listener),
                R.string.btn_cancel, new CancelConnectListener(this, listener));
        builder.setView(input);
        builder.setNeutralButton(R.string.btn_reset, new DisconnectClickListener(this, listener));
        UiUtils.showDialog(casa, "networkPassword", builder, false);
    }

    /**
     * Asks for the email and password of the network account.
     */
    void showLoginDialog(ResultListener listener) {
        Casa casa = getActivity();
        EditText nameInput = createInput(casa, R.string.placeholder_requiredEmail, false);
        nameInput.setText(emptyString != null ? emptyString : email);
        EditText passwordInput = createInput(casa, R.string.placeholder_requiredPassword, true);
        LinearLayout layout = new LinearLayout(casa);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameInput);
        layout.addView(passwordInput);
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(casa, -1, name(), R.string.msg_enterUserPassword, null,
                R.string.btn_login, new NetworkCreateListener(this, nameInput, passwordInput, listener),
                R.string.btn_cancel, new CancelSaveListener(this, listener));
        builder.setView(layout);
        UiUtils.showDialog(casa, "networkLogin", builder, false);
    }

    /**
     * Retry returns to the login, Reset mails a new password, Cancel gives up.
     */
    public void showLoginFailedDialog(String loginEmail, ResultListener listener) {
        Casa casa = getActivity();
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(casa, -1, null, R.string.user_login_failed, null,
                R.string.btn_retry, new ConfirmDialogListener(this, listener),
                R.string.btn_cancel, new CancelConnectListener2(this, listener));
        builder.setNeutralButton(R.string.btn_reset, new ConfirmClickListener(this, loginEmail, listener));
        UiUtils.showDialog(casa, "networkLoginFailed", builder, false);
    }

    /**
     * Confirms the email the reset is sent to, or asks for it when none is known.
     */
    public void showResetPasswordDialog(String resetEmail, ResultListener listener) {
        Casa casa = getActivity();
        AlertDialog.Builder builder;
        if (resetEmail != null && resetEmail.length() > 0) {
            builder = UiUtils.createDialogBuilder(casa, -1, null, -1, resetEmail,
                    R.string.btn_reset, new DeleteDialogListener(this, resetEmail, listener),
                    R.string.btn_cancel, new DismissDialogListener(this, listener));
        } else {
            EditText input = createInput(casa, R.string.placeholder_requiredEmail, false);
            builder = UiUtils.createDialogBuilder(casa, -1, null, R.string.help_user_forgot_password, null,
                    R.string.btn_reset, new InputDialogListener(this, input, listener),
                    R.string.btn_cancel, new DismissDialogListener(this, listener));
            builder.setView(input);
        }
        UiUtils.showDialog(casa, "resetPassword", builder, false);
    }

    void fetchOrRename(String resetEmail, ResultListener listener) {
        fetchOrRenameThen(resetEmail, listener);
    }

    /**
     * Asks the cloud to mail a password reset to the email.
     */
    void fetchOrRenameThen(String resetEmail, ResultListener listener) {
        domain.getCloudConnector().resetPasswordWithEmail(resetEmail, new PasswordResetCallback(this, listener, resetEmail));
    }

    // ---------------------------------------------------------------- cloud sync

    public boolean isSyncRunning() {
        return syncState != SyncState.STATE_NONE;
    }

    public void refresh() {
        refresh((StateListener) null);
    }

    /**
     * Loads the network from the cloud. Networks the cloud does not hold (demo and private ones)
     * are always found and report at once.
     */
    public void refresh(StateListener listener) {
        if (isDemo() || type == NetworkType.NetworkTypePrivate) {
            if (status == NetworkStatus.NetworkStatusNotFound) {
                status = NetworkStatus.NetworkStatusLoaded;
            }
            if (listener != null) {
                getActivity().runOnUiThread(new PendingCallback(this, listener));
            }
        } else {
            sync(listener);
        }
    }

    void fireStateListener(StateListener listener) {
        listener.onStateChanged(isLoaded());
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    /**
     * The listener hears the outcome of every sync from now on.
     */
    public void addStateListener(StateListener listener) {
        addToList(stateListeners, listener);
    }

    public void requestSync(StateListener listener) {
        sync(listener);
    }

    /**
     * Runs resolve, login, upload, sync and download one after the other; the listener hears the
     * outcome. A sync already running takes the listener along.
     */
    public void sync(StateListener listener) {
        if (listener != null) {
            addToList(readyListeners, listener);
        }
        if (syncState != SyncState.STATE_NONE) {
            return;
        }
        syncState = SyncState.STATE_STARTED;
        dispatchSignal(EventType.networkWillUpdate, this);
        continueSynchronize();
    }

    void continueSynchronize() {
        CloudConnector cloud = domain.getCloudConnector();
        switch (syncState) {
            case STATE_STARTED:
                syncState = id == null || forceResolve ? SyncState.STATE_RESOLVE : SyncState.STATE_LOGIN;
                continueSynchronize();
                break;
            case STATE_RESOLVE:
                if (uuid != null) {
                    cloud.resolveNetworkByUUID(this, new NetworkCallback(this));
                } else {
                    handleSyncResult(Result.ResultNotFound);
                }
                break;
            case STATE_LOGIN:
                if (id == null) {
                    // a network the cloud does not hold yet is created there
                    cloud.createNetwork(this, new CloudResultForwarder2(this));
                } else if (session == null) {
                    cloud.loginToNetwork(this, new NetworkCallback(this));
                } else {
                    syncState = SyncState.STATE_UPLOAD_IMAGES;
                    continueSynchronize();
                }
                break;
            case STATE_UPLOAD_IMAGES:
                // The record is synced once every upload has its reply, so it carries the new keys.
                syncState = SyncState.STATE_SYNC;
                AtomicInteger uploads = new AtomicInteger(1);
                ResultCallback replied = (result, data) -> {
                    if (uploads.decrementAndGet() == 0) {
                        post(new SceneRefreshRunnable(this));
                    }
                };
                for (ControlImage image : copyOf(images)) {
                    if (isManager() && image.exists2() && image.getKey() != null && image.getKey().equals("" + image.getId())) {
                        uploads.incrementAndGet();
                        cloud.uploadImage(image, replied);
                    }
                }
                replied.onResult(Result.ResultOk, null);
                break;
            case STATE_SYNC:
                cloud.syncNetwork(this, new CloudResultHandler(this));
                break;
            case STATE_DOWNLOAD_IMAGES:
                for (ControlImage image : copyOf(images)) {
                    if (!image.exists2() && image.getKey() != null && !image.getKey().equals("" + image.getId())) {
                        cloud.downloadImage(image, null);
                    }
                }
                finishSync(true);
                break;
            default:
                break;
        }
    }

    /**
     * Result of the resolve and login steps. A shared network the cloud does not know yet goes on
     * to be created; an unknown one is not found. A login the cloud refuses marks the login
     * failed; a network it no longer knows is resolved anew by uuid.
     */
    void handleSyncResult(Result result) {
        if (result == Result.ResultOk || (syncState == SyncState.STATE_RESOLVE && result == Result.ResultNotFound
                && id == null && type != NetworkType.NetworkTypeUnknown)) {
            if (syncState == SyncState.STATE_RESOLVE && result == Result.ResultNotFound) {
                // made on this device: it stays loaded while the cloud creates it
                status = NetworkStatus.NetworkStatusLoaded;
            }
            syncState = syncState == SyncState.STATE_RESOLVE ? SyncState.STATE_LOGIN : SyncState.STATE_UPLOAD_IMAGES;
            post(new SceneRefreshRunnable(this));
        } else if (syncState == SyncState.STATE_LOGIN && result == Result.ResultNotFound && !forceResolve) {
            forceResolve = true;
            post(new ResolveStateTask(this));
        } else {
            if (syncState == SyncState.STATE_LOGIN && (result == Result.ResultUnauthorized || result == Result.ResultForbidden)) {
                setStatus(NetworkStatus.NetworkStatusLoginFailed);
            } else if (syncState == SyncState.STATE_RESOLVE && result == Result.ResultNotFound) {
                setStatus(NetworkStatus.NetworkStatusNotFound);
            }
            finishSync(false);
        }
    }

    /**
     * The cloud's copy of the network replaces the local content.
     */
    void cloudUpdate(JSONObject json) {
        loadFromJson(json, true);
    }

    /**
     * End of the create or sync step.
     */
    void onEndChanges(Result result) {
        if (result == Result.ResultOk) {
            changed = false;
            syncState = SyncState.STATE_DOWNLOAD_IMAGES;
            post(new SceneRefreshRunnable(this));
        } else {
            finishSync(false);
        }
    }

    /**
     * Runs the step on the dispatcher thread, or at once while that thread is not up yet.
     */
    private void post(Runnable step) {
        if (getHandler() != null) {
            getHandler().post(step);
        } else {
            step.run();
        }
    }

    void onHubRequestCompleted(Result result) {
        CasaLog.info(this + " hub request " + result);
    }

    private void finishSync(boolean success) {
        syncState = SyncState.STATE_NONE;
        if (success) {
            forceResolve = false;
            setStatus(NetworkStatus.NetworkStatusLoaded);
            markDirty();
            if (connected) {
                runNextCallback();
            }
        }
        List<StateListener> listeners;
        synchronized (readyListeners) {
            listeners = new ArrayList<>(readyListeners);
            readyListeners.clear();
        }
        listeners.addAll(copyOf(stateListeners));
        if (stateListener != null) {
            listeners.add(stateListener);
        }
        getActivity().runOnUiThread(new NotifyListsTask(this, listeners, success));
        dispatchSignal(EventType.networkWasSynced, this);
    }

    /**
     * Forgets the network on this device: it leaves the domain and its site, its gateways close,
     * its place folder is deleted and the cloud session ends.
     */
    public void removeNetwork() {
        resetState();
        if (site != null) {
            site.removeNetwork(this);
        }
        domain.removeNetwork(this);
        if (!isDemo() && placeIndex > 0) {
            UiUtils.deleteFile(getPlaceDirectory());
        }
        if (id != null && session != null) {
            domain.getCloudConnector().logoutNetwork(this, new HubCallback(this));
        }
        dispatchSignal(EventType.networkWasRemoved, this);
    }

    // ---------------------------------------------------------------- events to listeners

    public void postEvent(EventType eventType, Object origin) {
        dispatchSignal(eventType, origin);
    }

    public void fireEvent(EventType eventType, Object origin) {
        dispatchSignal(eventType, origin);
    }

    public void addListener(ModelListener listener) {
        dispatchEvent(listener);
    }

    public void registerEventListener(ModelListener listener) {
        dispatchEvent(listener);
    }

    public void removeListener(ModelListener listener) {
        cancelEvent(listener);
    }

    /**
     * Networks sort by name, ignoring case.
     */
    @Override
    public int compareTo(Network2 other) {
        return name().compareToIgnoreCase(other.name());
    }

    @Override
    public String toString() {
        return "Network(" + placeIndex + ", " + name + ", id=" + id + ", uuid=" + uuid + ", type=" + type + ", status=" + status + ")";
    }
}
