/*
 * Manages one Hue bridge connection: pairing it to a network, polling its light list, and sending
 * light state changes to it. setNetwork and pairNetwork register the gateway with the network's
 * gateway manager. After that, connect and fetchState poll the bridge, and StateFetchHandler
 * merges the answer into the lights list and calls syncUnits to map each light onto a Unit.
 * Outgoing changes run from onPendingUpdates through applyUnitState to a HueDevice, which is
 * expected to call sendState. The handler classes in this package read and write the
 * package-private fields failCount, fetchInFlight, lightsPath, lastError and lights directly.
 * Nothing is fetched until connect has run and the network holds a Hue username.
 */
package veldenia.ambi.gateway.hue;

import veldenia.ambi.connection.ConnectionBase;
import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.cloud.CloudRequest;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkType;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneMember;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Philips Hue Bridge
 */
public class HueGateway extends ConnectionBase {
    /**
     * Request URLs are built by appending "api..." straight onto this value, so it must already
     * end in a path separator.
     */
    private final String baseUrl;
    private final HueConnector connector;
    private final String mac;
    /**
     * Lights last reported by the bridge. StateFetchHandler adds to this list, and onReset and
     * setNetwork(null) clear it.
     */
    final ArrayList<HueDevice> lights;
    private boolean resetPending;
    private boolean connected;
    /**
     * Recomputed by setNetwork and unpair. fromJson restores it from a stored ordinal.
     */
    private GatewayStatus status = GatewayStatus.GatewayResolving;
    /**
     * Counts fetch failures since the last successful fetch. A 200 object response sets it back to
     * 0, isOnline turns false at 10, and recordFailure resets the connection once the count passes
     * 10.
     */
    int failCount;
    /**
     * Either empty, which fetches the full api document, or "/lights", which fetches only the
     * lights object. It is set from the stored supportsDirectLights flag or from the bridge's
     * reported API version.
     */
    String lightsPath;
    /**
     * Set just before a GET is sent and cleared by the fetch handlers. It stops fetchState from
     * stacking a second request on top of a pending one.
     */
    boolean fetchInFlight;
    /**
     * Text of the most recent fetch error, kept for buildDiagnostics. It is cleared by a
     * successful fetch.
     */
    String lastError;

    public HueGateway(HueConnector connector, String mac, String baseUrl) {
        super(null);
        this.connector = connector;
        this.mac = mac;
        this.baseUrl = baseUrl;
        this.status = GatewayStatus.GatewayResolving;
        this.lights = new ArrayList<>();
        this.lightsPath = "";
        this.connected = false;
    }

    /**
     * Linear search by bridge light id. Returns null when the bridge has not reported that id.
     */
    HueDevice findLight(int deviceId) {
        for (HueDevice dev : lights) {
            if (dev.getDeviceId() == deviceId) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Rebuilds a gateway from the object written by buildDiagnostics, returning null unless both
     * mac and baseURL are present. A missing status reads as 0, which is GatewayResolving. The
     * network is assigned straight to the field, so the gateway manager is not updated and the
     * stored status is kept.
     */
    static HueGateway fromJson(JSONObject json, HueConnector connector) {
        if (json == null) {
            return null;
        }
        String mac = json.optString("mac", null);
        String url = json.optString("baseURL", null);
        if (mac == null || url == null) {
            return null;
        }
        HueGateway res = new HueGateway(connector, mac, url);
        res.status = GatewayStatus.fromIndex(json.optInt("status"));
        res.failCount = json.optInt("failCount");
        res.lastError = json.optString("lastError", null);
        res.lightsPath = json.optBoolean("supportsDirectLights") ? "/lights" : "";
        String id = json.optString("network", null);
        if (id != null) {
            res.network = connector.getDomain().findOrCreateNetwork(id, false);
        }
        return res;
    }

    /**
     * Snapshot of the lights list, so that loops over it do not see adds or clears made while they
     * run.
     */
    private List<HueDevice> copyLights() {
        return new ArrayList<>(lights);
    }

    /**
     * Logs the count before incrementing it and resets only when the old value exceeds 10. For
     * example, with failCount at 11 the test passes, the count becomes 12, and onReset runs.
     * onReset does nothing if the gateway is not connected.
     */
    final synchronized void recordFailure() {
        CasaLog.info(this + "fetchFailed " + failCount);
        if (failCount++ > 10) {
            onReset();
        }
    }

    /**
     * Links every reported light to a Unit, creating units as needed, and then, for admin networks
     * only, detaches units whose light has gone. Needs a non-null network.
     */
    final void syncUnits() {
        for (HueDevice hd : copyLights()) {
            Unit u = network.findUnitByDeviceId(hd.getDeviceId());
            if (u == null) {
                u = new Unit(network);
                // Change reporting is held off while the new unit is filled in and restored before
                // the unit is added to the network.
                u.setSuppressChanges(true);
                u.setHueId(hd.getDeviceId());
                // Bridge lights are given unit device ids offset by 1000. Light 3 becomes unit
                // 1003, and the pruning loop below reverses this with 1003 - 1000 = 3.
                u.setDeviceId(hd.getDeviceId() + 1000);
                u.setFixture(hd.getScene());
                u.setType(hd.getScene().getId());
                u.setName(hd.name());
                u.initModes();
                u.setSuppressChanges(false);
                network.addUnit(u);
                CasaLog.info("HUE.addUnit " + hd + " -> " + u);
            }
            u.setDevice(hd);
            u.setOnline(hd.isReachable());
            hd.setLuminaire(u);
        }
        if (network.isAdmin()) {
            for (Unit u : network.copyUnits()) {
                // Only units in the offset range are treated as bridge lights, so units with ids
                // below 1000 are never detached here.
                if (u.getDeviceId() >= 1000) {
                    HueDevice dev = findLight(u.getDeviceId() - 1000);
                    if (dev == null) {
                        u.detach();
                    }
                }
            }
        }
    }

    /**
     * Does anything only while connected. It drops the connected flag and the in-flight fetch,
     * unlinks devices from every Hue unit, and empties the light list. failCount and the network
     * pairing are kept.
     */
    @Override
    public synchronized void onReset() {
        if (connected) {
            connected = false;
            fetchInFlight = false;
            for (Unit u : getAllUnits()) {
                u.setDevice((GatewayInfo) null);
            }
            lights.clear();
        }
    }

    @Override
    public void applyLevels(float dimLevel, float rgbLevel, float uvLevel, Unit luminaire) {
    }

    /**
     * Applies each member's stored state scaled by value, but only to members that have a Hue id.
     * Other scene types are ignored.
     */
    @Override
    public void setLevelScene(float value, Scene2 scene) {
        if (scene instanceof RegularScene) {
            RegularScene regularScene = (RegularScene) scene;
            for (SceneMember member : regularScene.getMembers()) {
                Unit unit = member.getFixture();
                if (unit.getHueId() > 0) {
                    // At level 0 the state is applied with a null scene, so the unit is not tagged
                    // as running this scene. Any other level passes the scene along.
                    if (value == 0) {
                        unit.applyState(unit.getFixture().scaleBrightness(member.getState(), value), null);
                    } else {
                        unit.applyState(unit.getFixture().scaleBrightness(member.getState(), value), scene);
                    }
                }
            }
        }
    }

    /**
     * Asks the bridge for a new user with a POST to "api" carrying {"devicetype":"LightApp"}. The
     * outcome reaches the callback through the two listener classes.
     */
    public void authenticate(AuthenticationCallback callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("devicetype", "LightApp");
            String url = baseUrl + "api";
            CloudRequest req = new CloudRequest(new URL(url), null);
            req.cancel();
            req.setMethod("POST");
            req.setJsonBody(obj);
            req.setResponseListener(new AuthenticateResponseCallback(this, callback));
            req.setErrorListener(new AuthenticateFailureCallback(this, callback));
            req.send();
        } catch (Exception e) {
            CasaLog.error(this + "authenticate " + e, e);
            if (callback != null) {
                callback.onAuthenticated(false, e.toString());
            }
        }
    }

    @Override
    public void setNetwork(Network2 network) {
        if (this.network != network) {
            if (this.network != null) {
                this.network.getGatewayManager().setHueGateway((HueGateway) null);
            }
            this.network = network;
            if (this.network != null) {
                this.network.getGatewayManager().setHueGateway(this);
            }
        }
        status = this.network != null ? GatewayStatus.GatewayPaired : GatewayStatus.GatewayUnpaired;
        if (this.network == null) {
            // Lights belong to the paired network, so unpairing drops them. Their units are not
            // touched here.
            lights.clear();
        }
    }

    /**
     * Stores the bridge MAC and username on the network before pairing, so that onIdle can find
     * the network by MAC and fetchState has a username.
     */
    public void pairNetwork(Network2 network, String username) {
        network.setHueMac(mac);
        network.setHueUsername(username);
        setNetwork(network);
    }

    /**
     * Skips units with no Hue id, and units whose attached device is not a HueDevice, such as
     * units that are not yet synced.
     */
    public void applyUnitState(Unit unit, State state, Scene2 scene) {
        if (unit != null && unit.getHueId() > 0) {
            GatewayInfo device = unit.getDevice();
            if (device instanceof HueDevice) {
                HueDevice dev = (HueDevice) device;
                dev.applyUpdate(state, scene);
            }
        }
    }

    @Override
    public void onPendingUpdates(List<ConnectionBase.PendingUpdate> changes) {
        if (changes != null && changes.size() > 0) {
            for (ConnectionBase.PendingUpdate u : changes) {
                applyUnitState(u.unit, u.state, u.scene);
            }
        }
    }

    /**
     * PUTs the body to api/<username>/lights/<id>/state. Without a paired network or username it
     * returns silently, and SendStateHandler only logs non-200 replies.
     */
    public void sendState(JSONObject body, HueDevice device) {
        Network2 network = this.network;
        if (network == null || network.getHueUsername() == null) {
            return;
        }
        try {
            String url = baseUrl + "api/" + this.network.getHueUsername() + "/lights/" + device.getDeviceId() + "/state";
            CloudRequest req = new CloudRequest(new URL(url), null);
            req.cancel();
            req.setMethod("PUT");
            req.setJsonBody(body);
            req.setResponseListener(new SendStateHandler(this));
            req.setErrorListener(new SendStateFailureHandler(this));
            req.send();
        } catch (Exception e) {
            CasaLog.error(this + "sendState " + e, e);
        }
    }

    public void setResetPending(boolean resetPending) {
        this.resetPending = resetPending;
    }

    @Override
    public synchronized void connect() {
        if (!connected) {
            fetchInFlight = false;
            this.connected = true;
            fetchState();
        }
    }

    @Override
    public void onDisconnect() {
        unpair();
    }

    @Override
    public void onAuthenticate() {
    }


    @Override
    public void onIdle() {
        if (network == null) {
            // check for network
            for (Network2 nw : connector.getDomain().findNetworksByHueMac(mac)) {
                HueGateway gateway = nw.getGatewayManager().getHueGateway();
                if (gateway == this) {
                    setNetwork(nw);
                    CasaLog.info(this + " reset network should not happen!");
                    break;
                }
            }
        }
        if (network != null && network.isConnected()) {
            connect();
        }
    }

    @Override
    public boolean isOnline() {
        return failCount < 10;
    }

    @Override
    public List<Unit> getAllUnits() {
        ArrayList<Unit> res = new ArrayList<>();
        if (network != null) {
            for (Unit u : network.copyUnits()) {
                if (u.getHueId() > 0) {
                    res.add(u);
                }
            }
        }
        return res;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public HueConnector getConnector() {
        return connector;
    }

    /**
     * Writes the same keys that fromJson reads, with status as an ordinal, and adds a per-light
     * array for inspection only. A JSONException is logged and the object built so far is
     * returned.
     */
    public JSONObject buildDiagnostics() {
        JSONObject res = new JSONObject();
        try {
            res.put("status", status.ordinal());
            res.put("failCount", failCount);
            if (lastError != null) {
                res.put("lastError", lastError);
            }
            res.put("supportsDirectLights", lightsPath != null && lightsPath.length() > 0);
            if (network != null) {
                res.put("network", network.getUuidValue());
            }
            if (mac != null) {
                res.put("mac", mac);
            }
            if (baseUrl != null) {
                res.put("baseURL", baseUrl);
            }
            JSONArray arr = new JSONArray();
            for (HueDevice dev : lights) {
                arr.put(dev.buildDiagnostics());
            }
            res.put("lights", arr);
        } catch (JSONException ex) {
            CasaLog.error(this + " buildDiagnostics " + ex, ex);
        }
        return res;
    }

    /**
     * True when at least one fetch has failed since the last successful one.
     */
    public boolean hasFailed() {
        return failCount > 0;
    }

    /**
     * Issues one GET to api/<username> plus lightsPath. It returns silently when the gateway is
     * not connected, a fetch is already pending, or the network or username is missing. The
     * response is handled by StateFetchHandler and a failure by StateFetchFailureHandler.
     */
    public void fetchState() {
        if (!connected) {
            return;
        }
        if (fetchInFlight) {
            return;
        }
        Network2 network = this.network;
        if (network == null || network.getHueUsername() == null) {
            // no network or authorize required
            return;
        }
        try {
            String url = baseUrl + "api/" + this.network.getHueUsername() + lightsPath;
            //noinspection ConstantConditions
            CloudRequest req = new CloudRequest(new URL(url), null);
            req.cancel();
            req.setMethod("GET");
            req.clearBody();
            req.setResponseListener(new StateFetchHandler(this, req));
            req.setErrorListener(new StateFetchFailureHandler(this));
            // Set before send so that a second call made before a handler runs is dropped.
            fetchInFlight = true;
            req.send();
        } catch (Exception e) {
            CasaLog.error(this + "fetchState " + e, e);
            // A request that could not be built counts as a fetch failure.
            recordFailure();
        }
    }

    /**
     * POSTs an empty body to the lights path, which starts a light search on the bridge. No
     * listeners are set, so the reply is not looked at. A null network fails inside the try and is
     * only logged.
     */
    public void findNewLights() {
        try {
            String url = baseUrl + "api/" + network.getHueUsername() + "/lights";
            //noinspection ConstantConditions
            CloudRequest req = new CloudRequest(new URL(url), null);
            req.cancel();
            req.setMethod("POST");
            req.clearBody();
            req.send();
        } catch (Exception e) {
            CasaLog.error(this + "findNewLights " + e, e);
        }
    }

    public String getMac() {
        return mac;
    }

    public boolean isResetPending() {
        return resetPending;
    }

    @Override
    public void reset() {
        onReset();
        for (HueDevice dev : copyLights()) {
            Unit unit = dev.getNetwork();
            if (unit != null) {
                unit.setDevice((GatewayInfo) null);
            }
        }
        setNetwork(null);
    }

    /**
     * The type of the paired network, or null while unpaired.
     */
    public NetworkType getPairedType() {
        return network != null ? network.getType() : null;
    }

    public GatewayStatus getStatus() {
        return status;
    }

    /**
     * Fully forgets the pairing. Units are detached, the network's Hue MAC and username are
     * cleared, and the gateway manager registration is removed. It then marks the gateway as
     * unpaired with a reset pending.
     */
    public void unpair() {
        onReset();
        for (Unit unit : getAllUnits()) {
            unit.detach();
        }
        Network2 network = this.network;
        if (network != null) {
            network.setHueMac(null);
            this.network.setHueUsername(null);
            this.network.getGatewayManager().setHueGateway((HueGateway) null);
            this.network = null;
        }
        status = GatewayStatus.GatewayUnpaired;
        setResetPending(true);
    }

    @Override
    public String toString() {
        // The identity hash code tells gateways apart in log lines, and the trailing ": " lets
        // callers append text.
        return "HueGateway(" + hashCode() + "): ";
    }
}
