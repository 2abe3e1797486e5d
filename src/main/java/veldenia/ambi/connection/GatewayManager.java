/*
 * Routes connection callbacks to the gateways in use and drives their lifecycle. Four slots
 * (Bluetooth, Hue, local, remote frontend) and any gateways added through addGateway share one
 * listener list. Broadcast commands copy that list under its lock and call each entry. Unit and
 * sensor updates, pulses, start and automation resume go to a single gateway chosen by priority,
 * with Bluetooth first. onIdle, called repeatedly, opens or closes the backend and foreign
 * sessions and the remote frontend from the network's gateway state, tracks online changes and
 * refreshes the unit cache. queueUpdate coalesces per-unit updates, and FlushTask delivers them in
 * batches.
 */
package veldenia.ambi.connection;

import android.os.Handler;

import veldenia.ambi.connection.local.LocalGateway;
import veldenia.ambi.gateway.bluetooth.BluetoothGateway;
import veldenia.ambi.gateway.bluetooth.NetworkConfiguration;
import veldenia.ambi.gateway.hue.HueGateway;
import veldenia.ambi.gateway.remote.BackendGateway;
import veldenia.ambi.gateway.remote.ForeignGateway;
import veldenia.ambi.gateway.remote.RemoteFrontend;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.EventType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkGatewayState;
import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SensorFixtureControl;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verwaltet alle aktiven Gateway-Verbindungen (Bluetooth, Hue, Local, Remote).
 * Implementiert ConnectionCallbacks und koordiniert Prioritätenlogik beim Senden.
 * Routet Level-Änderungen, Sensor-Updates, Pulsbefehle durch alle registrierten Gateways.
 */
public class GatewayManager extends ConnectionBase {

    /**
     * Holds every active gateway, slotted or added. Each read or write takes this list's lock, and
     * broadcasts iterate a snapshot, so gateways can be swapped while a call is running.
     */
    private final List<ConnectionCallbacks> listeners;

    private BluetoothGateway bluetoothGateway;

    private LocalGateway localGateway;

    private HueGateway hueGateway;

    private RemoteFrontend remoteGateway;

    /**
     * Last online result seen by onIdle. It starts false, so the first pass that finds a gateway
     * online fires networkOnlineChanged.
     */
    private boolean wasOnline;
    /**
     * Set by scheduleFlush and cleared by FlushTask, so at most one flush is posted at a time.
     */
    boolean flushScheduled;
    /**
     * Counts onIdle passes so the unit cache refreshes on passes 0, 3, 6 and so on; reset() sets
     * it back to 0.
     */
    private int updateCounter;
    /**
     * Opened by startBluetoothSession and closed by stopRemoteSession.
     */
    private BackendGateway remoteSessionAlt;
    /**
     * Opened and closed by setRemoteSession.
     */
    private ForeignGateway remoteSession;

    public GatewayManager(Network2 network) {
        super(network);

        this.listeners = new ArrayList<>();
    }

    /**
     * Slot indices: 0 Bluetooth, 1 Hue, 2 local, 3 remote frontend. The array is a local copy of
     * the fields, so the switch writes the new value back. A gateway of the wrong type for its
     * index fails the cast with ClassCastException.
     */
    private void setGateway(final int index, final ConnectionCallbacks interf) {

        ConnectionCallbacks[] gateways = new ConnectionCallbacks[]{bluetoothGateway, hueGateway, localGateway, remoteGateway};

        // Identity check: setting the same object again leaves the listener list unchanged, so it
        // is not added twice.
        if (gateways[index] != interf) {

            synchronized (listeners) {
                if (gateways[index] != null) {
                    // The old gateway leaves the list before the new one joins, all under the
                    // lock, so any snapshot sees one of them but not both.
                    listeners.remove(gateways[index]);
                }

                gateways[index] = interf;

                switch (index) {
                    case 0 -> bluetoothGateway = (BluetoothGateway) gateways[0];
                    case 1 -> hueGateway = (HueGateway) gateways[1];
                    case 2 -> localGateway = (LocalGateway) gateways[2];
                    case 3 -> remoteGateway = (RemoteFrontend) gateways[3];
                }

                if (gateways[index] != null) {
                    listeners.add(gateways[index]);
                }

            }
        }

    }

    /**
     * Ersetzt das Remote-Gateway, falls sich das Objekt geändert hat,
     * und verbindet das neue.
     */
    private void setRemoteGateway(final RemoteFrontend rf) {
        // The old frontend is reset before it is unregistered, and the new one connects only after
        // it is listed, so it already receives broadcasts when it connects.
        if (remoteGateway != rf) {
            if (remoteGateway != null) {
                remoteGateway.onReset();
            }
            setGateway(3, rf);
            if (remoteGateway != null) {
                remoteGateway.connect();
            }
        }
    }

    /**
     * Startet oder beendet die Remote-Sitzungen je nach Gateway-Zustand des Netzwerks.
     */
    private void updateGateways() {
        final boolean externalBridge;
        // Example: with the gateway enabled on this device and the external bridge flag set, the
        // backend session opens and then the foreign session. Any other state closes the backend
        // session and, through setRemoteSession(false), the foreign one.
        if (getNetwork().getGatewayState() == NetworkGatewayState.NetworkGatewayEnabledOnThisDevice) {
            startBluetoothSession();
            externalBridge = getNetwork().isExternalBridgeEnabled();
        } else {
            stopRemoteSession();
            externalBridge = false;
        }
        setRemoteSession(externalBridge);
    }

    /**
     * Erstellt das Remote-Gateway, wenn das Netzwerk-Gateway auf einem anderen Gerät aktiv ist
     * und weder Bluetooth- noch Hue-Gateway vorhanden sind.
     */
    private void updateRemoteGateway() {
        final RemoteFrontend rf;
        // A frontend is wanted only when the network is connected, its gateway runs on another
        // device, and neither Bluetooth nor Hue is set. An existing frontend is then kept.
        // Otherwise null is passed, and the current frontend is reset and removed.
        if (getNetwork().isConnected()
                && getNetwork().getGatewayState() == NetworkGatewayState.NetworkGatewayEnabledOnOtherDevice
                && bluetoothGateway == null
                && hueGateway == null) {
            if (remoteGateway != null) {
                return;
            } else {
                rf = new RemoteFrontend(this.network, this.network.getDomain().getCasa().getCloudStream());
            }
        } else {
            rf = null;
        }
        this.setRemoteGateway(rf);
    }

    /**
     * Plant das Weiterreichen der ausstehenden Updates über den Handler des Netzwerks.
     */
    private void scheduleFlush() {
        final Handler handler = getNetwork().getHandler();
        // With no handler yet, the flag stays false and the entries wait in the queue until a
        // later queueUpdate finds a handler.
        if (!flushScheduled && handler != null) {
            flushScheduled = true;
            handler.post(new FlushTask(this));
        }
    }

    // ==================================================================================================================================
    // ==================================================== ConnectionCallbacks -> alle an die Unter-Klassen hochreichen ================
    // ==================================================================================================================================
    // Methoden hier, um eine Liste von Callbacks für mehrere Instanzen sicher zu verwalten und aufzurufen.
    // Es nutzt Snapshots und Synchronisierung, um Parallelitätsfehler zu vermeiden.
    // ==================================================================================================================================

    // Privater Helfer zum Erstellen einer Kopie der Listener-Daten.
    private List<ConnectionCallbacks> snapshotListeners() {
        // Synchronisiere, während wir die Liste für alle Methoden kopieren.
        synchronized (listeners) {
            // The copy is taken under the lock, and callers loop over it without holding the lock.
            // Gateway callbacks can therefore call setGateway or addGateway without changing the
            // list mid-iteration.
            return new ArrayList<>(listeners);
        }
    }

    @Override
    public void onReset() {
        for (final var gateway : snapshotListeners()) {
            gateway.onReset();
        }
        // The sessions are closed but the fields keep them, so a later connect() reopens the same
        // objects.
        final var altSession = this.remoteSessionAlt;
        if (altSession != null) {
            altSession.close();
        }
        final var remoteSession = this.remoteSession;
        if (remoteSession != null) {
            remoteSession.close();
        }
    }

    @Override
    public void applyLevels(float level, float color, float aux, Unit unit) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.applyLevels(level, color, aux, unit);
        }
    }

    @Override
    public void setColorXY(float x, float y, Cell cell) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.setColorXY(x, y, cell);
        }
    }

    @Override
    public void setLevelScene(float level, Scene2 scene) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.setLevelScene(level, scene);
        }
    }

    @Override
    public void setWhite(final float level, Cell cell) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.setWhite(level, cell);
        }
    }

    @Override
    public void setTemperature(final int rawLevel, Cell cell) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.setTemperature(rawLevel, cell);
        }
    }

    public void setLocalGateway(final LocalGateway interf) {
        setGateway(2, interf);
    }

    public void setBluetoothGateway(final BluetoothGateway interf) {
        setGateway(0, interf);
    }

    public void setHueGateway(final HueGateway interf) {
        setGateway(1, interf);
    }

    /**
     * Registers a gateway without a slot of its own, such as the demo network's; reset() drops it.
     */
    public void addGateway(final ConnectionCallbacks gateway) {
        // contains uses equals, so adding an equal gateway twice keeps a single entry.
        synchronized (listeners) {
            if (!listeners.contains(gateway)) {
                listeners.add(gateway);
            }
        }
    }


    /**
     * Only one gateway gets the update: Bluetooth when present, otherwise the remote frontend.
     * Hue, local and added gateways are not called.
     */
    public void onUnitUpdate(final Parameter parameter, final Unit unit) {

        // Bluetooth priorisieren

        if (bluetoothGateway != null) {
            bluetoothGateway.onUnitUpdate(parameter, unit);

        } else if (remoteGateway != null) {
            remoteGateway.getValueForParameter(parameter, unit);
        }

    }

    @Override
    public void clearOverheat(Unit unit) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.clearOverheat(unit);
        }
    }

    @Override
    public void activatePulse(Unit networkId, int type, boolean pulseType) {

        if (bluetoothGateway != null) {
            bluetoothGateway.activatePulse(networkId, type, pulseType);

        } else if (remoteGateway != null) {
            remoteGateway.activatePulse(networkId, type, pulseType);
        }

    }

    /**
     * Merkt ein Update pro Unit vor und plant das Weiterreichen.
     */
    public void queueUpdate(Unit unit, State group, Scene2 sourceUnit) {
        // Coalesces by unit identity. A second update for the same unit before the flush
        // overwrites state and scene and keeps the entry's position. Example: A, B, A queued
        // gives two entries, with A carrying the last values.
        synchronized (this.pendingUpdates) {
            PendingUpdate record = null;
            for (PendingUpdate candidate : pendingUpdates) {
                if (candidate.unit == unit) {
                    record = candidate;
                    break;
                }
            }
            if (record == null) {
                record = new PendingUpdate();
                record.unit = unit;
                pendingUpdates.add(record);
            }
            record.state = group;
            record.scene = sourceUnit;
        }
        // Scheduled outside the lock; scheduleFlush reads the network handler, not the queue.
        scheduleFlush();
    }

    public void onSensorUpdate(SensorFixtureControl sensorFixtureControl, Unit unit) {

        // Same priority as onUnitUpdate. Bluetooth receives it as a command; otherwise the remote
        // frontend is asked for the sensor value.
        if (bluetoothGateway != null) {
            bluetoothGateway.onCommandReceived(sensorFixtureControl, unit);
        } else if (remoteGateway != null) {
            remoteGateway.getValueForSensor(sensorFixtureControl, unit);
        }
    }

    @Override
    public void restoreLastLevel(Cell cell) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.restoreLastLevel(cell);
        }
    }


    @Override
    public void onPendingUpdates(final List<PendingUpdate> drainPendingUpdates) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.onPendingUpdates(drainPendingUpdates);
        }
    }

    public void applyConfig(JSONObject config) {
        // Example: {"hue": {...}} or {"bluetooth": {...}} registers a new LocalGateway, replacing
        // any earlier one. A null config, or keys holding non-object values, change nothing.
        final var bluetooth = config != null
                && (config.optJSONObject("bluetooth") != null || config.optJSONObject("hue") != null);
        if (bluetooth) {
            setLocalGateway(new LocalGateway(network));
        }
    }

    public void setRemoteSession(final boolean enable) {

        if (enable) {

            // Opens a ForeignGateway at most once while enabled, and only for a manager network
            // with an id. Disabling closes and forgets it, so the next enable builds a fresh one.
            if (remoteSession == null && this.network.isManager() && this.network.getId() != null) {
                final var networkNewSession = this.network;
                remoteSession = new ForeignGateway(networkNewSession);
                remoteSession.open();
            }

        } else {
            if (remoteSession != null) {
                remoteSession.close();
                remoteSession = null;
            }
        }
    }

    public boolean canUseDevice(final int hci, final Network2 target) {
        // False without a Bluetooth gateway; otherwise its connector decides for the given hci
        // value and network.
        return bluetoothGateway != null && bluetoothGateway.getConnector().hasDeviceFor(hci, target);
    }

    @Override
    public void onStart() {

        if (bluetoothGateway != null) {
            bluetoothGateway.onStart();

        } else if (remoteGateway != null) {
            remoteGateway.onStart();
        }
    }

    @Override
    public void setVertical(float level, Cell cell) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.setVertical(level, cell);
        }
    }

    @Override
    public void setColor(int color, Cell cell) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.setColor(color, cell);
        }
    }

    @Override
    public void resumeAutomation(Cell cell) {
        // Unlike the other routed calls, this one has the local gateway as a third fallback.
        if (bluetoothGateway != null) {
            bluetoothGateway.resumeAutomation(cell);

        } else if (remoteGateway != null) {
            remoteGateway.resumeAutomation(cell);

        } else if (localGateway != null) {
            localGateway.resumeAutomation(cell);
        }
    }

    @Override
    public void setLevel(float level, Cell cell) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.setLevel(level, cell);
        }
    }

    @Override
    public void connect() {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.connect();
        }
        final var altSession = this.remoteSessionAlt;
        if (altSession != null) {
            altSession.open();
        }
        final var remoteSession = this.remoteSession;
        if (remoteSession != null) {
            remoteSession.open();
        }
    }

    @Override
    public void onDisconnect() {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.onDisconnect();
        }
    }

    @Override
    public void setWhiteColorBalance(float level, Cell cell) {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.setWhiteColorBalance(level, cell);
        }
    }

    @Override
    public void onAuthenticate() {
        for (final var onnectionCallbacks : snapshotListeners()) {
            onnectionCallbacks.onAuthenticate();
        }
    }

    @Override
    public List<Unit> getUnits() {
        var units = new ArrayList<Unit>();
        for (final var onnectionCallbacks : snapshotListeners()) {
            // Merges the units of all listeners, skipping any already present by equals, in order
            // of first appearance.
            for (final var unitOfGatewayElementCallbacks : onnectionCallbacks.getUnits()) {
                if (!units.contains(unitOfGatewayElementCallbacks)) {
                    units.add(unitOfGatewayElementCallbacks);
                }
            }
        }
        return units;
    }

    @Override
    public void onIdle() {
        // Nothing runs, including the gateway updates, until the network reports it is loaded.
        if (!getNetwork().isLoaded()) {
            return;
        }
        // Sessions and the remote frontend are updated before the listeners' own idle pass, so a
        // frontend created here gets its onIdle call in the same pass.
        updateGateways();
        updateRemoteGateway();
        for (final var gateway : snapshotListeners()) {
            gateway.onIdle();
        }
        final var altSession = this.remoteSessionAlt;
        if (altSession != null) {
            altSession.onIdle();
        }
        final var remoteSession = this.remoteSession;
        if (remoteSession != null) {
            remoteSession.onIdle();
        }
        // Online means at least one listener reports online; the sessions do not count.
        final boolean online = isOnline();
        if (wasOnline != online) {
            CasaLog.info(this + " manage online changed: name=" + getNetwork().name() + " from " + wasOnline + " to " + online);
            var nets = getNetwork();
            nets.dispatchSignal(EventType.networkOnlineChanged, nets);
            wasOnline = online;
            // Only a drop to offline marks the network offline here; going online just dispatches
            // the event.
            if (!online) {
                getNetwork().setOffline(true);
            }
        }
        // Nur bei jedem dritten Durchlauf
        if (updateCounter++ % 3 == 0) {
            getNetwork().getCacheHelper().setUnits(getUnits());
        }
    }

    @Override
    public boolean isOnline() {
        for (final var onnectionCallbacks : snapshotListeners()) {
            if (onnectionCallbacks.isOnline()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Unit> getAllUnits() {
        // Identical to the base version.
        return this.network != null ? this.network.copyUnits() : new ArrayList<>();
    }

    // ================================================== Getter/Setter ==================================================

    public BluetoothGateway getBluetoothGateway() {
        return bluetoothGateway;
    }

    public NetworkConfiguration getBluetoothModel() {
        // Null without a Bluetooth gateway, so callers must check the result.
        return bluetoothGateway != null ? bluetoothGateway.getProtocolHandler() : null;
    }

    public LocalGateway getLocalGateway() {
        return localGateway;
    }

    public List<GatewayInfo> getBluetoothUnits() {
        return bluetoothGateway != null ? bluetoothGateway.listNearbyUnits() : null;
    }

    // ======================================================= Remote Gateway themen ======================================================================

    public void stopRemoteSession() {
        // Closes and forgets the BackendGateway opened by startBluetoothSession, so the next start
        // opens a new one.
        final var frontend = this.remoteSessionAlt;
        if (frontend != null) {
            frontend.close();
            remoteSessionAlt = null;
        }
    }

    public synchronized void startBluetoothSession() {
        // Opens a BackendGateway once, only for a manager network with an id; later calls keep the
        // existing one. The gateway page (UI thread) and the idle pass (domain timer) both call it.
        if (remoteSessionAlt == null
                && this.network.isManager()
                && this.network.getId() != null) {
            final var value = this.network;
            remoteSessionAlt = new BackendGateway(value, value.getDomain().getCasa().getCloudStream());
            remoteSessionAlt.open();
        }
    }

    public JSONObject buildDiagnostics() {
        final var diagnosis = new JSONObject();
        // Only present gateways add a key. A JSONException is logged and that key is left out, so
        // an empty object means no diagnostics were gathered.
        if (bluetoothGateway != null) {
            try {
                diagnosis.put("bluetooth", bluetoothGateway.buildDiagnostics());
            } catch (final JSONException e) {
                CasaLog.error("buildDiagnostics bluetooth " + e, e);
            }
        }
        if (hueGateway != null) {
            try {
                diagnosis.put("hue", hueGateway.buildDiagnostics());
            } catch (final JSONException e) {
                CasaLog.error("buildDiagnostics hue " + e, e);
            }
        }
        return diagnosis;
    }

    public RemoteFrontend getRemoteGateway() {
        return remoteGateway;
    }

    @Override
    public void reset() {
        // Each listener resets itself before the list and slots are cleared. Afterwards the next
        // loaded onIdle rebuilds the sessions and frontend from the network state.
        for (var gateway : snapshotListeners()) {
            gateway.reset();
        }
        synchronized (listeners) {
            listeners.clear();
            this.hueGateway = null;
            this.bluetoothGateway = null;
            this.localGateway = null;
            this.remoteGateway = null;
            this.remoteSessionAlt = null;
            this.remoteSession = null;
        }
        this.wasOnline = false;
        this.updateCounter = 0;
    }


    public HueGateway getHueGateway() {
        return hueGateway;
    }

    public boolean isBluetoothVisible() {
        // False without a Bluetooth gateway; otherwise the gateway's pending-update flag.
        return this.bluetoothGateway != null && this.bluetoothGateway.getUpdatePending();
    }

    public void pingBluetooth() {
        if (bluetoothGateway != null) {
            // Forwards to the gateway's onStopped and does nothing without one.
            bluetoothGateway.onStopped();
        }
    }

    public GatewayState getGatewayState() {
        // Bluetooth als Gateway
        return bluetoothGateway != null ? bluetoothGateway.getGatewayState() : GatewayState.GatewayStateInactive;
    }

}
