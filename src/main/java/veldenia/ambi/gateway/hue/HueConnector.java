/*
 * Finds Hue bridges and keeps one HueGateway per bridge and network. Discovery asks the meethue
 * nupnp service for bridges; registerGateway drops MACs it already has, binds new bridges to
 * domain networks with the same MAC and asks the cloud to resolve the rest. Lifecycle start and
 * stop drive a 1500 ms timer whose DiscoveryTask calls refreshGateways to attach reachable
 * networks and fetch each gateway's state, and stop also resets all gateways unless the domain is
 * offline. The gateways list is shared with callbacks and other threads and is guarded by
 * synchronizing on the list itself.
 */
package veldenia.ambi.gateway.hue;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.cloud.CloudRequest;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HueConnector implements LifecycleObserver {

    /**
     * Registers itself as an observer, so onStart and onStop follow the given lifecycle; the
     * chosen variant decides whether discovery runs at all.
     */
    public HueConnector(Lifecycle context, Domain domain, DeviceVariants.VariantSelection manufacturer) {
        this.domain = domain;
        this.manufacturer = manufacturer.getVariant();
        refreshing = false;
        forceDiscovery = false;
        context.addObserver(this);
    }

    public Domain getDomain() {
        return domain;
    }

    /**
     * Adds each gateway's diagnostics under hueGateways; a JSON error is only logged.
     */
    public void buildDiagnostics(JSONObject branch) {
        try {
            JSONArray ga = new JSONArray();
            synchronized (gateways) {
                for (HueGateway g : gateways)
                    ga.put(g.buildDiagnostics());
            }
            branch.put("hueGateways", ga);
        } catch (JSONException e) {
            CasaLog.error(this +" buildDiagnostics "+ e, e);
        }
    }

    /**
     * A forced request makes the next registered bridge be resolved by the cloud even when local
     * networks already match its MAC; the discovery window stays open for at least 5000 ms.
     */
    public void requestDiscovery(boolean forced) {
        if (forced) forceDiscovery = true;
        scheduleDiscovery(5000);
    }

    /**
     * Returns a copy so callers can iterate without holding the lock while the list changes.
     */
    public List<HueGateway> getGateways() {
        synchronized (gateways) {
            return new ArrayList<>(gateways);
        }
    }

    /**
     * Discovery and the timer are stopped first so no DiscoveryTask refreshes while the list is
     * rebuilt; the timer stays stopped until the next onStart.
     */
    public void restoreGateways(JSONObject json) {
        stopDiscovery();
        stopTimer();

        synchronized (gateways) {
            gateways.clear();
        }

        JSONArray ga = json.optJSONArray("hueGateways");
        // A missing or empty hueGateways array leaves the connector with no gateways.
        if (ga == null || ga.length() <= 0) return;

        for (int i = 0; i < ga.length(); i++) {
            JSONObject gjson = ga.optJSONObject(i);
            if (gjson == null) continue;

            // Entries that are not objects, or for which fromJson returns null, are skipped; each
            // kept gateway is added under the lock.
            HueGateway g = HueGateway.fromJson(gjson, this);
            if (g == null) continue;

            synchronized (gateways) {
                gateways.add(g);
            }
        }
    }

    /**
     * Three variants turn discovery off; all others keep it on.
     */
    public boolean isDiscoveryEnabled() {
        if (manufacturer == DeviceVariants.Variant.Hafele) return false;
        if (manufacturer == DeviceVariants.Variant.Tridonic) return false;
        if (manufacturer == DeviceVariants.Variant.Sylvania) return false;
        return true;
    }

    public boolean isWaitingForWifi() {
        return waitingForWifi;
    }

    /**
     * Clearing the flag once Wi-Fi is back starts the discovery it held off.
     */
    public void setWaitingForWifi(boolean waiting) {
        waitingForWifi = waiting;
        if (!waiting) {
            requestDiscovery(false);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // With discovery disabled, start does nothing: no timer and no gateway changes.
        if (!isDiscoveryEnabled()) return;
        startTimer();
        // A deadline of 0 means no discovery window is open, so a new one is requested; a window
        // still open is left to run.
        if (discoverDeadline == 0)
            requestDiscovery(false);

        for (HueGateway gw: getGateways()) {
            gw.setResetPending(false);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        if (!isDiscoveryEnabled()) return;
        stopTimer();
        // Zeroing the deadline turns any posted DiscoveryStopTask into a no-op, since it compares
        // against the deadline it captured.
        discoverDeadline = 0;

        /*
         *  Don't reset on offline, just keep the network state.
         */
        if (domain.isOffline()) {
            return;
        }

        // onReset is called on a snapshot outside the lock, and the list itself is emptied
        // afterwards under the lock.
        List<HueGateway> gateways;
        synchronized (this.gateways) {
            gateways = new ArrayList<>(this.gateways);
        }
        for (HueGateway gw: gateways) {
            gw.onReset();
        }
        synchronized (this.gateways)  {
            this.gateways.clear();
        }
    }

    /**
     * A bridge whose MAC is already registered is ignored, so repeated discovery replies add each
     * MAC once.
     */
    void registerGateway(HueGateway gateway) {
        synchronized (gateways) {
            for (HueGateway g: gateways) {
                if (g.getMac().equals(gateway.getMac())) {
                    return;
                }
            }
            gateways.add(gateway);
        }

        // Example: two domain networks share this MAC; the new gateway takes the first and a
        // second HueGateway with the same MAC and URL is added for the other.
        List<Network2> networks = domain.findNetworksByHueMac(gateway.getMac());
        if (!networks.isEmpty()) {
            HueGateway gw = null;
            for (Network2 n : networks) {
                if (gw == null)
                    gw = gateway;
                else {
                    gw = new HueGateway(this, gateway.getMac(), gateway.getBaseUrl());
                    synchronized (gateways) {
                        gateways.add(gw);
                    }
                }
                gw.setNetwork(n);
            }
        }

        CasaLog.info(this +"found "+ gateway.getMac() + " at " + gateway.getBaseUrl() +" force="+ forceDiscovery +" size="+ networks.size());

        // The cloud resolves the MAC only when no local network matched or the request was forced;
        // DiscoveryResultCallback clears forceDiscovery afterwards.
        if (!networks.isEmpty() && !forceDiscovery)
            return;

        domain.getCloudConnector().resolveNetworkByMAC(gateway.getMac(), new DiscoveryResultCallback(this, gateway));
    }

    @Override
    public String toString() {
        return "HueConnector: ";
    }

    /**
     * Binds a reachable network with a non-empty Hue MAC and no Hue gateway yet to the first
     * unbound gateway whose MAC matches; gateways already holding a network are passed over.
     */
    private void attachNetwork(Network2 network) {
        String mac = network.getHueMac();
        if (network.isReachable() && mac != null && !mac.isEmpty() && network.getGatewayManager().getHueGateway() == null) {
            for (HueGateway gw: getGateways()) {
                if (gw.getNetwork() != null)
                    continue;
                if (gw.getMac().equals(mac)) {
                    gw.setNetwork(network);
                    return;
                }
            }
        }
    }

    /**
     * Compares by identity, so only the very Network2 object bound to a gateway matches; a null
     * network gives null.
     */
    HueGateway findGateway(Network2 network) {
        if (network != null)
            synchronized (gateways) {
                for (HueGateway gw: getGateways()) {
                    if (gw.getNetwork() == network) return gw;
                }
            }
        return null;
    }

    /**
     * Called by DiscoveryTask on the timer thread: it first attaches unbound networks, then asks
     * each gateway to fetch state while refreshing is true, which DiscoveryTask checks before
     * starting another refresh.
     */
    final void refreshGateways() {
        for (Network2 network: domain.getNetworksSnapshot()) {
            attachNetwork(network);
        }
        refreshing = true;
        for (HueGateway gw: getGateways()) {
            gw.fetchState();
        }
        refreshing = false;
    }

    /**
     * Only clears the deadline and logs; requests already sent keep running.
     */
    final void stopDiscovery() {
        discoverDeadline = 0;
        CasaLog.info(this + "stopDiscovery");
    }

    /**
     * Does nothing while Hue is blocked, off Wi-Fi (then it waits for Wi-Fi), or offline.
     */
    private void scheduleDiscovery(int delay) {
        if (domain.isHueBlocked())
            return;
        CloudConnector cloud = domain.getCloudConnector();
        if (!cloud.isWifiConnected()) {
            waitingForWifi = true;
            return;
        }

        if (domain.isOffline())
            return;

        CasaLog.info(this + "discover " + delay);
        long now = System.currentTimeMillis();
        // The window only grows: with an existing deadline 9000 ms away, a 5000 ms request keeps
        // it; with none, the deadline becomes now plus 5000 ms.
        discoverDeadline = Math.max(now + delay, discoverDeadline);
        // A new nupnp request is sent on every call, even when a window was already open.
        startMeetHueDiscovery();
        final long deadline = discoverDeadline;
        final DiscoveryStopTask stopTask = new DiscoveryStopTask(this);
        // Schedules DiscoveryStopTask for the deadline, which clears it unless the deadline has
        // changed since.
        domain.getHandler().postDelayed(() -> {
            // Example: calls at t=0 and t=2000 with 5000 ms give deadlines 5000 and 7000; the
            // first posted check sees 7000 and does nothing, the second stops discovery at 7000.
            if (discoverDeadline == deadline) stopTask.run();
        }, deadline - now);
    }

    /**
     * Queries the public meethue nupnp endpoint for bridges; replies go to
     * MeetHueResponseCallback, failures to MeetHueFailureCallback, and an exception while building
     * the request is only logged.
     */
    private void startMeetHueDiscovery() {
        try {
            URL url = new URL("https://www.meethue.com/api/nupnp");
            CloudRequest request = new CloudRequest(url, null);
            request.cancel();
            request.setMethod("GET");
            request.clearBody();

            request.setResponseListener(new MeetHueResponseCallback(this));
            request.setErrorListener(new MeetHueFailureCallback(this));
            request.send();
        } catch (Exception ex) {
            CasaLog.error(this + "startMeetHUEDiscovery " + ex, ex);
        }
    }

    /**
     * No timer starts while offline and a running one is not replaced; the first DiscoveryTask
     * runs at once and then every 1500 ms.
     */
    private void startTimer() {
        if (domain.isOffline())
            return;
        if (timer == null) {
            timer = new Timer();
            timerTask = new DiscoveryTask(this);

            timer.schedule(timerTask, 0, 1500);
        }
    }

    /**
     * Cancels the task, purges it and cancels the timer; nulling timer also makes a DiscoveryTask
     * already running skip its refresh.
     */
    private void stopTimer() {
        if (timer != null) {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    final Domain domain;
    final private DeviceVariants.Variant manufacturer;
    long discoverDeadline;    // Time until which discovery runs; 0 when stopped.

    /**
     * Set during refreshGateways; DiscoveryTask skips its run while it is true.
     */
    boolean refreshing;
    /**
     * Non-null only between startTimer and stopTimer.
     */
    Timer timer;
    private TimerTask timerTask;
    /**
     * Guarded by synchronizing on the list itself; a MAC appears more than once when several
     * networks share one bridge.
     */
    final ArrayList<HueGateway> gateways = new ArrayList<>();
    /**
     * Makes registerGateway ask the cloud even when local networks match; reset by
     * DiscoveryResultCallback.
     */
    boolean forceDiscovery;
    /**
     * Set by scheduleDiscovery when Wi-Fi is down; clearing it through setWaitingForWifi requests
     * discovery.
     */
    private boolean waitingForWifi;
}
