package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import veldenia.ambi.connection.ConnectionBase;
import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.connection.GatewayState;
import veldenia.ambi.gateway.bluetooth.auth.GatewayConfigBuilder;
import veldenia.ambi.gateway.bluetooth.command.NetworkSession;
import veldenia.ambi.model.BeaconTxPower;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.SensorFixtureControl;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session with the gateway device of one network, for the legacy and the extended protocol.
 * It keeps the device's state notification open, takes the unit states the gateway manager hands
 * on and writes them, together with the subclass's commands, as signed packets on each flush.
 */
public abstract class BluetoothGateway extends ConnectionBase {

    final BluetoothConnector connector;
    public final BluetoothGatewayDevice device;
    protected GatewayState gatewayState = GatewayState.GatewayStateDisconnected;
    protected boolean timeSyncRequested = true;
    protected long lastFlushTime;
    boolean flushScheduled;
    boolean notifyEnabled;
    BluetoothGattCharacteristic stateCharacteristic;
    /**
     * The device's state notification action; it stays queued while the link is open.
     */
    public DeviceAction notifyTask;
    private NetworkConfiguration protocolHandler;
    private final Set<Integer> unitChecks = new HashSet<>();

    public BluetoothGateway(BluetoothConnector connector, BluetoothGatewayDevice device) {
        super(device.getNetworkInfo());
        this.connector = connector;
        this.device = device;
        device.setSession(this);
    }

    public BluetoothGatewayDevice getDevice() {
        return device;
    }

    public BluetoothConnector getConnector() {
        return connector;
    }

    public GatewayState getGatewayState() {
        return gatewayState;
    }

    public ConnectionState getConnectionState() {
        return device.getConnectionState();
    }

    /**
     * The device follows the gateway's network. A new network gets a new configuration handler.
     */
    @Override
    public void setNetwork(Network2 network) {
        if (network != getNetwork()) {
            protocolHandler = null;
        }
        super.setNetwork(network);
        device.setNetwork(network);
    }

    /**
     * Extended-grade networks keep their configuration in the extended format, as on the network
     * setup page.
     */
    public NetworkConfiguration getProtocolHandler() {
        Network2 network = getNetwork();
        if (protocolHandler == null && network != null) {
            protocolHandler = network.getGrade() == FirmwareGrade.FirmwareGradeExtended ? new GatewayConfigBuilder(network) : new NetworkSession(network);
        }
        return protocolHandler;
    }

    /**
     * Devices of this network seen by the connector.
     */
    public List<GatewayInfo> listNearbyUnits() {
        return new ArrayList<GatewayInfo>(connector.devicesOf(getNetwork()));
    }

    /**
     * True when the gateway device needs a firmware update.
     */
    public boolean getUpdatePending() {
        return device.isOnline() || device.isRemote();
    }

    public JSONObject buildDiagnostics() throws JSONException {
        JSONObject data = device.buildDiagnostics();
        data.put("gatewayState", gatewayState.ordinal());
        NetworkConfiguration handler = getProtocolHandler();
        if (handler != null) {
            data.put("config", handler.toJson());
        }
        return data;
    }

    /**
     * Opens the link by queueing the device's state notification action; the device connects
     * for it.
     */
    public void enableStateNotify() {
        if (notifyTask == null) {
            notifyTask = device.createInitialAction();
            notifyTask.noRedirect = true;
            device.dispatchAction(notifyTask);
        } else {
            device.scheduleDispatch(0);
        }
    }

    void enterConnecting() {
        gatewayState = GatewayState.GatewayStateConnecting;
    }

    void enterConnectedState() {
        gatewayState = GatewayState.GatewayStateConnected;
        timeSyncRequested = true;
        if (device.isProtocolNew()) {
            connector.setClientUpdateState(ClientUpdateState.ClientUpdateRequired);
        }
    }

    /**
     * The link is closed: the notification action ends with it.
     */
    void enterIdle() {
        gatewayState = GatewayState.GatewayStateDisconnected;
        notifyEnabled = false;
        stateCharacteristic = null;
        DeviceAction task = notifyTask;
        notifyTask = null;
        if (task != null) {
            device.finishAction(task, false);
        }
    }

    /**
     * A link that is open without the state notification is closed, so the next idle pass opens
     * it again.
     */
    public boolean reconnectIfNeeded() {
        if (!notifyEnabled && device.getConnectionState() != ConnectionState.ConnectionClosed) {
            device.closeGatt();
            return true;
        }
        return false;
    }

    public void disconnect() {
        device.closeGatt();
    }

    public void abortConnection() {
        CasaLog.info(this + " abort connection");
        device.closeGatt();
    }

    /**
     * Called once the legacy device's state notification is on: the link is ready for commands.
     */
    public void sendVersion() {
        device.timestamps[6] = System.currentTimeMillis();
        gatewayState = GatewayState.GatewayStateAuthenticated;
        NetworkConfiguration handler = getProtocolHandler();
        if (handler != null) {
            handler.onGatewayOpened();
        }
        onConnectionOpened();
        scheduleFlush();
    }

    /**
     * Writes the time attribute: seconds since 1970 and the local offset in minutes.
     */
    public void sendTime() {
        BluetoothGattCharacteristic characteristic = device.findCharacteristic(BluetoothConnector.uuidCa51);
        if (characteristic == null) {
            return;
        }
        long now = System.currentTimeMillis();
        AuthenticatedPacket packet = new AuthenticatedPacket(device, AuthType.AuthTypeVisitor, 16, true, 6);
        try {
            packet.writeByte(AttributeType.AttributeTime.ordinal());
            packet.writeInt((int) (now / 1000));
            packet.writeShort(TimeZone.getDefault().getOffset(now) / 60000);
        } catch (IOException e) {
            CasaLog.error(this + " sendTime " + e, e);
            return;
        }
        device.writeSignedData(packet, characteristic);
        device.timestamps[7] = System.currentTimeMillis();
    }

    /**
     * Writes one configuration entry: varint type, generation and revision with the deleted bit,
     * then the data.
     */
    public void sendConfigEntry(NetworkConfiguration.Entry entry, ResultListener callback) {
        BluetoothGattCharacteristic characteristic = stateCharacteristic;
        boolean sent = false;
        if (characteristic != null) {
            int length = entry.deleted || entry.data == null ? 0 : entry.data.length;
            AuthenticatedPacket packet = new AuthenticatedPacket(device, AuthType.AuthTypeManager, length + 48, false, 9);
            try {
                packet.writeVarint(entry.type);
                packet.writeVarint(entry.generation);
                packet.writeVarint(entry.revision << 1 | (entry.deleted ? 1 : 0));
                if (length > 0) {
                    packet.write(entry.data);
                }
                device.writeSignedData(packet, characteristic);
                sent = true;
            } catch (IOException e) {
                CasaLog.error(this + " sendConfigEntry " + e, e);
            }
        }
        if (callback != null) {
            callback.onResult(sent);
        }
    }

    /**
     * Logs a text line the gateway sent.
     */
    public void logIncoming(DataReader reader) {
        CasaLog.info(this + " gateway log: " + new String(reader.readRemaining()));
    }

    /**
     * The device's node for the unit is deleted.
     */
    public void refreshUnit(Unit unit) {
        scheduleUnitCheck(unit.getDeviceId(), false, 0);
    }

    /**
     * After the delay the node is deleted, when unknownOnly is false or the network still has no
     * unit with that id. A check already waiting for the id is not scheduled again.
     */
    protected void scheduleUnitCheck(final int unitId, final boolean unknownOnly, int delay) {
        Handler handler = connector.getHandler();
        synchronized (unitChecks) {
            if (handler == null || !unitChecks.add(unitId)) {
                return;
            }
        }
        handler.postDelayed(() -> {
            synchronized (unitChecks) {
                unitChecks.remove(unitId);
            }
            Network2 network = getNetwork();
            if (!unknownOnly || (network != null && network.isLoaded() && network.findUnitById(unitId) == null)) {
                CasaLog.info(this + " delete node " + unitId);
                onReadFailed(unitId);
            }
        }, delay);
    }

    public void scheduleFlush() {
        Handler handler = connector.getHandler();
        if (!flushScheduled && handler != null) {
            flushScheduled = true;
            handler.post(new FlushRunnable(this, handler));
        }
    }

    /**
     * Queued unit states go out in records of state packets, a full packet is written and a new
     * one started. The subclass then adds its commands and writes what is left.
     */
    void performFlush() {
        BluetoothGattCharacteristic characteristic = stateCharacteristic;
        if (characteristic == null || device.getConnectionState() != ConnectionState.ConnectionOpened) {
            return;
        }
        long now = System.currentTimeMillis();
        AuthenticatedPacket packet = createPacket(false, 6);
        boolean used = false;
        for (PendingUpdate update : drainPendingUpdates()) {
            if (!canSend(update, packet)) {
                device.writeSignedData(packet, characteristic);
                lastFlushTime = now;
                packet = createPacket(false, 6);
                canSend(update, packet);
            }
            used = true;
        }
        onStateFlush(characteristic, packet, used, now);
    }

    /**
     * Commands that need a reply are signed with the manager key, all others with the visitor
     * key. The packet fills one write.
     */
    protected AuthenticatedPacket createPacket(boolean manager, int op) {
        return new AuthenticatedPacket(device, manager ? AuthType.AuthTypeManager : AuthType.AuthTypeVisitor, device.getMtu() - 3, false, op);
    }

    @Override
    public void onPendingUpdates(List<PendingUpdate> updates) {
        synchronized (pendingUpdates) {
            pendingUpdates.addAll(updates);
        }
        scheduleFlush();
    }

    @Override
    public void connect() {
        connector.checkConnection(getNetwork());
    }

    @Override
    public void onDisconnect() {
        disconnect();
    }

    @Override
    public void onReset() {
        disconnect();
    }

    @Override
    public void reset() {
        synchronized (pendingUpdates) {
            pendingUpdates.clear();
        }
        NetworkConfiguration handler = protocolHandler;
        if (handler != null) {
            handler.reset();
        }
        disconnect();
    }

    @Override
    public void onAuthenticate() {
    }

    @Override
    public boolean isOnline() {
        return gatewayState.ordinal() >= GatewayState.GatewayStateAuthenticated.ordinal();
    }

    /**
     * Expires overdue commands, runs a sync step while the gateway is ready and its lamp is in a
     * network (an unpaired lamp has none), and otherwise lets the connector open the link.
     */
    @Override
    public void onIdle() {
        onReady();
        if (device.getConnectionState() == ConnectionState.ConnectionOpened && isOnline()) {
            if (device.getNetworkInfo() != null) {
                onConnectionOpened();
            }
        } else {
            connect();
        }
    }

    /**
     * Without signature access the request is refused.
     */
    public void onConfigRead(ResultListener listener) {
        if (listener != null) {
            listener.onResult(false);
        }
    }

    public void onWrongState(DataReader reader) throws IOException {
    }

    public void onStatusChanged(boolean verified) {
    }

    public void onPaused() {
    }

    /**
     * Writes the record of one unit state; false when it does not fit.
     */
    protected boolean canSend(PendingUpdate update, ByteWriter writer) {
        return true;
    }

    public abstract void onDataReceived(DataReader reader) throws IOException;

    public abstract void setListener(InputChangeListener listener);

    public abstract void onUnitUpdate(Parameter parameter, Unit unit);

    public abstract void onPacketReceived(BeaconTxPower txPower, Unit unit, int signalStrength);

    public abstract void onCommandReceived(SensorFixtureControl control, Unit unit);

    public abstract void onStopped();

    protected abstract void onReadFailed(int unitId);

    protected abstract void onReady();

    protected abstract void onConnectionOpened();

    protected abstract void onStateFlush(BluetoothGattCharacteristic characteristic, AuthenticatedPacket packet, boolean used, long now);

    @Override
    public String toString() {
        return "BluetoothGateway(" + device + ")";
    }
}
