package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.connection.GatewayManager;
import veldenia.ambi.gateway.bluetooth.auth.BluetoothUnit;
import veldenia.ambi.gateway.bluetooth.command.CommandGateway;
import veldenia.ambi.gateway.bluetooth.command.HandshakeConnector;
import veldenia.ambi.model.Beacon;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventType;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FixtureStatus;
import veldenia.ambi.model.MacAddress;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkStatus;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.CmacCipher;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LeScanCallback, so startScan and stopScan pass this. As a LifecycleObserver,
 * registered in the constructor, its annotated methods run on the owner's create, start, stop and
 * destroy events.
 */
public class BluetoothConnector implements BluetoothAdapter.LeScanCallback, LifecycleObserver {
    /**
     * Counterpart of serviceUuid in mapServiceUuid; it and the other UUIDs without an initializer
     * here are set in the static block.
     */
    private static final UUID scanServiceUuid;
    public static final UUID serviceUuid;
    public static final UUID uuidCa50;
    public static final UUID uuidCa51;
    public static final UUID uuidCa52;
    public static final UUID uuidCa53;
    public static final UUID uuidCa54;
    /**
     * Callback currently registered with the adapter; setScanning only stops a scan whose callback
     * is this one.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    private Timer timer;
    /**
     * Non-null between startTimer and stopTimer.
     */
    TimerTask timerTask;
    private BroadcastReceiver stateReceiver = null;
    /**
     * Set when the user cancels the enable-Bluetooth request; from then on initialize(true)
     * returns false without asking again.
     */
    private boolean enableDeclined;
    /**
     * When true, checkConnection returns before looking at the network's gateway.
     */
    private boolean networkDisabled = false;
    /**
     * True between onStop and onStart; handleScanResult and periodicCheck do nothing while it is
     * set.
     */
    private boolean inBackground;
    /**
     * Device whose advertisements feed rssiSamples; cleared by averageRssi.
     */
    private GatewayInfo scanTarget;
    private final LocationManager locationManager;
    /**
     * Receives the scan messages built in onLeScan; its looper is quit in resetConnector.
     */
    Handler callbackHandler = null;
    /**
     * Returned by getHandler; its looper is also quit in resetConnector.
     */
    Handler handlerLooper = null;
    /**
     * Null until setScanTarget creates it and again after averageRssi consumes it.
     */
    private List<Integer> rssiSamples;
    /**
     * Counts periodicCheck calls since the last rescan decision.
     */
    private int scanCount = 0;
    /**
     * While true, handleScanResult stops passing signal strengths to recordRssi.
     */
    private boolean forceRescan = false;
    /**
     * Sequence number put in arg1 of each scan message; reset to 0 by onCreate and closeLeService.
     */
    private int messageCounter = 0;
    private ClientUpdateState clientUpdateState = ClientUpdateState.ClientUpdateNotNeeded;
    /**
     * Time initialize started the worker threads, later the time the last crash download began;
     * crash checks wait 20 s after it.
     */
    private long lastScanStart;
    /**
     * Latest time an advertisement from a device without a session was parsed; it only moves
     * forward.
     */
    private long lastSeenTime = 0;
    private boolean scanning = false;
    /**
     * Registry of every discovered or restored device; all access here locks on the list itself.
     */
    private final List<BluetoothGatewayDevice> knownDevices = new ArrayList();
    /**
     * FIFO of devices whose fixture was not found; the head is the entry being processed, and
     * periodicCheck only refills the queue when it is empty.
     */
    final List<BluetoothGatewayDevice> pendingConfigs = new ArrayList();
    /**
     * FIFO of devices flagged with a crash report, filled and drained like pendingConfigs.
     */
    final List<BluetoothGatewayDevice> pendingCrashes = new ArrayList();
    /**
     * Devices with a GATT opened by connectDevice; every method that changes it runs under this
     * object's monitor.
     */
    private final List<BluetoothGatewayDevice> connectingDevices = new ArrayList();
    /**
     * Unknown-advertisement log lines already written, so repeats are not logged again.
     */
    private final List<String> recentLogs = new ArrayList();
    public static final UUID descriptorUuid = UiUtils.toUuidShort("0001");
    private static final UUID notifyUuid = UiUtils.toUuidShort("0002");
    private static final UUID readUuid = UiUtils.toUuidShort("0003");
    final Casa context;
    final Domain domain;
    final BluetoothAdapter bluetoothAdapter;

    static {
        // Each UUID comes from UiUtils.toUuid of a short hex string; mapServiceUuid pairs the six
        // service and characteristic UUIDs with the short-form ones above by position.
        UUID uuid = UiUtils.toUuid("ca5a");
        serviceUuid = uuid;
        UUID uuid2 = UiUtils.toUuid("fe4d");
        scanServiceUuid = uuid2;
        uuidCa50 = UiUtils.toUuid("ca50");
        uuidCa51 = UiUtils.toUuid("ca51");
        uuidCa52 = UiUtils.toUuid("ca52");
        uuidCa53 = UiUtils.toUuid("ca53");
        uuidCa54 = UiUtils.toUuid("ca54");
    }

    /**
     * addObserver may deliver pending lifecycle events right away, so it runs after all fields are
     * assigned.
     */
    public BluetoothConnector(Lifecycle lifecycle, Casa context, LocationManager locationManager, BluetoothAdapter bluetoothAdapter, Domain domain) {
        this.context = context;
        this.locationManager = locationManager;
        this.bluetoothAdapter = bluetoothAdapter;
        this.domain = domain;
        lifecycle.addObserver(this);
    }

    /**
     * Runs from onStop before closeLeService; disconnecting every device first lets
     * pruneDisconnected drop those whose GATT is already closed, then scanning stops.
     */
    private synchronized void enterBackground() {
        CasaLog.info("BluetoothConnector.willEnterBackground");
        this.inBackground = true;
        for (BluetoothGatewayDevice device : getDevices()) {
            device.disconnect();
        }
        pruneDisconnected();
        stopScan();
    }

    /**
     * An offline domain keeps scanning off; a domain with Bluetooth disabled also loses its device
     * registry.
     */
    private synchronized void enterForeground() {
        CasaLog.info("BluetoothConnector.willEnterForeground");
        this.inBackground = false;
        if (this.domain.isOffline()) {
            return;
        }
        if (!this.domain.isBluetoothDisabled()) {
            startScan();
        } else {
            clearDevices();
        }
    }

    // Returns the offset of the advertising data structure of the given type, or -1.
    private int findAdField(int type, byte[] data) {
        // Walks the AD structures, each a length byte, a type byte and length-1 data bytes,
        // stopping at a zero length or the end. Example: for bytes 02 01 06 05 09 61 62 63 64 and
        // type 9, offset 0 holds type 01, the step adds 3, and offset 3 holds 05 09, so 3 is
        // returned. The first step reads data[0] before any bound check, so callers pass at least
        // one byte; handleScanResult ensures two.
        int i = 0;
        do {
            if (i + 1 < data.length && (data[i] & 255) > 0 && (data[i + 1] & 255) == type) {
                return i;
            }
            i += (data[i] & 255) + 1;
        } while (i + 1 < data.length && (data[i] & 255) > 0);
        return -1;
    }

    /**
     * Looks first in the registry, then at each network's gateway device, because gateway devices
     * built in parseNetworkAdv are not added to knownDevices by this code. BluetoothDevice.equals
     * compares hardware addresses.
     */
    private BluetoothGatewayDevice findByDevice(BluetoothDevice device) {
        if (device != null) {
            for (BluetoothGatewayDevice gatewayDevice : getDevices()) {
                if (device.equals(gatewayDevice.getBluetoothDevice())) {
                    return gatewayDevice;
                }
            }
            for (Network2 net : this.domain.getNetworksSnapshot()) {
                BluetoothGateway gateway = net.getGatewayManager().getBluetoothGateway();
                if (gateway != null && device.equals(gateway.getDevice().getBluetoothDevice())) {
                    return gateway.getDevice();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * A null grade accepts any existing entry. An entry with a different grade is dropped with a
     * deviceLost signal, first when found by MAC and then when found by BluetoothDevice. A new
     * entry is a HandshakeConnector below ProtocolVersionWithExtendedFirmware and a BluetoothUnit
     * otherwise, and it is added to the registry.
     */
    private BluetoothGatewayDevice getOrCreateGateway(MacAddress address, BluetoothDevice device, int protocolVersion, FirmwareGrade extended) {
        BluetoothGatewayDevice gatewayDevice = findByIdentity(address);
        if (gatewayDevice != null && (extended == null || extended == gatewayDevice.getCompatibility())) {
            return gatewayDevice;
        }
        if (gatewayDevice != null) {
            removeDevice(gatewayDevice);
        }
        BluetoothGatewayDevice gatewayDevice2 = findByDevice(device);
        if (gatewayDevice2 == null || (extended != null && extended != gatewayDevice2.getCompatibility())) {
            if (gatewayDevice2 != null) {
                removeDevice(gatewayDevice2);
            }
            BluetoothGatewayDevice gatewayDevice3 = protocolVersion < FirmwareProtocol.ProtocolVersionWithExtendedFirmware.getValue() ? new HandshakeConnector(address, this) : new BluetoothUnit(address, this);
            synchronized (this.knownDevices) {
                this.knownDevices.add(gatewayDevice3);
            }
            return gatewayDevice3;
        }
        return gatewayDevice2;
    }

    /**
     * Parses the payload routed by parseAdvertisement for id 51804; refPos and endPos bracket the
     * bytes covered by the trailing 32-bit digest.
     */
    private BluetoothGatewayDevice parseNetworkPacket(DataReader reader, BluetoothDevice device, String name) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        int refPos = reader.getOffset();
        MacAddress address = MacAddress.read(reader);
        reader.readInt();
        int rssiThreshold = reader.readUnsignedShort();
        int productId = reader.readUnsignedShort();
        long networkId = reader.readUInt48();
        int unitCount = reader.readByte() & 255;
        reader.readUnsignedShort();
        int endPos = reader.getOffset();
        int digest = reader.readInt();
        Network2 network = null;
        // Network id 0 means no network; otherwise it becomes 12 zero-padded hex digits, e.g.
        // 0x1a2b gives 000000001a2b, and the network is looked up or created.
        if (networkId != 0) {
            String uuid = String.format("%012x", Long.valueOf(networkId));
            network = this.domain.findOrCreateNetwork(uuid, true);
        }
        // The digest is checked only when a unit count is present and the network is loaded with a
        // visitor key; a mismatch keeps the device but leaves it without a network.
        if (unitCount != 0 && network != null && network.getVisitorKey() != null && network.getStatus2() == NetworkStatus.NetworkStatusLoaded) {
            CmacCipher cmac = new CmacCipher(network.getVisitorKey());
            cmac.update(reader.getBuffer(), refPos, endPos - refPos);
            int intTag = cmac.computeIntTag();
            if (intTag != digest) {
                CasaLog.info(String.format("BT: infoDigestFail %08x != %08x", Integer.valueOf(digest), Integer.valueOf(intTag)));
                network = null;
            }
        }
        // Protocol 0 with a null grade means any device already known by MAC or BluetoothDevice is
        // reused as it is.
        BluetoothGatewayDevice gatewayDevice = getOrCreateGateway(address, device, 0, null);
        // No deviceFound signal is sent when unit count and network are unchanged and the device's
        // error count is already non-zero.
        boolean needUpdate = true;
        if (unitCount == gatewayDevice.getUnitCount() && networkId == gatewayDevice.getNetworkId() && gatewayDevice.getErrorCount() != 0) {
            needUpdate = false;
        }
        gatewayDevice.setDeviceName(name);
        gatewayDevice.setAddress(address);
        gatewayDevice.setDevice(device);
        gatewayDevice.setLastPacketTime(System.currentTimeMillis());
        gatewayDevice.setUnitId(unitCount);
        gatewayDevice.setNetworkId(networkId);
        gatewayDevice.setNetwork(network);
        gatewayDevice.setFirmwareVersion(rssiThreshold);
        gatewayDevice.setFixture(this.domain.getOrLoadFixture(productId));
        gatewayDevice.setProtocolVersion(0);
        if (network != null) {
            Unit unit = network.findUnitByAddress(address);
            if (unit != null) {
                unit.setDevice(gatewayDevice);
                unit.setFirmware(gatewayDevice.getErrorCount());
            }
        }
        if (needUpdate) {
            this.domain.dispatchSignal(EventType.deviceFound, gatewayDevice);
        }
        // The sync manager gets the MAC as a long, the network id, the product id and the 16-bit
        // value read as rssiThreshold.
        this.domain.getSyncManager().track(address.toLong(), networkId, productId, rssiThreshold);
        return gatewayDevice;
    }

    /**
     * Parses the long advertisement for ids 23242 and 49923; fields are read in fixed order, and
     * the flags word decides how the protocol byte, the extended grade and the 16-bit value read
     * as rssiThreshold are used.
     */
    private BluetoothGatewayDevice parseDevicePacket(DataReader reader, BluetoothDevice device, String name, boolean altUuids) throws IOException {
        MacAddress address = MacAddress.read(reader);
        int productId = reader.readUnsignedShort();
        byte vendorId = reader.readByte();
        int rssiThreshold = reader.readUnsignedShort();
        byte updatePrio = reader.readByte();
        long networkId = reader.readUInt48();
        int unitCount = reader.readByte() & 255;
        byte protocolVersion = reader.readByte();
        byte signature = reader.readByte();
        int flags = reader.readUnsignedShort();
        // Without DeviceFlagProtocolVersion the advertised protocol byte is ignored and 0 is used.
        if ((DeviceFlag.DeviceFlagProtocolVersion.getValue() & flags) == 0) {
            protocolVersion = 0;
        }
        Network2 network = null;
        if (networkId != 0) {
            String uuid = String.format("%012x", Long.valueOf(networkId));
            network = this.domain.findOrCreateNetwork(uuid, true);
        }
        // The grade index is the DeviceFlagExtended bits shifted down by DeviceFlagExtendedOffset.
        FirmwareGrade extended = FirmwareGrade.fromIndex((DeviceFlag.DeviceFlagExtended.getValue() & flags) >> DeviceFlag.DeviceFlagExtendedOffset.getValue());
        BluetoothGatewayDevice gatewayDevice = getOrCreateGateway(address, device, protocolVersion, extended);
        // Starts true when the unit count or network changed or the firmware version is still 0.
        boolean needUpdate = (unitCount == gatewayDevice.getUnitCount() && networkId == gatewayDevice.getNetworkId() && gatewayDevice.getFirmwareVersion() != 0) ? false : true;
        gatewayDevice.setAltUuids(altUuids);
        gatewayDevice.setDeviceName(name);
        gatewayDevice.setAddress(address);
        gatewayDevice.setDevice(device);
        gatewayDevice.setLastPacketTime(System.currentTimeMillis());
        gatewayDevice.setUnitId(unitCount);
        gatewayDevice.setVendorId(vendorId);
        gatewayDevice.setNetworkId(networkId);
        gatewayDevice.setNetwork(network);
        // The one 16-bit field is stored through one of three setters chosen by the two vendor
        // flags, and a difference from the matching getter forces a deviceFound signal.
        if ((DeviceFlag.DeviceFlagVendorFirmwareVersion.getValue() & flags) != 0) {
            if ((DeviceFlag.DeviceFlagAddonFirmwareVersion.getValue() & flags) != 0) {
                if (rssiThreshold != gatewayDevice.getStatus()) {
                    needUpdate = true;
                }
                gatewayDevice.setRssiThreshold(rssiThreshold);
            } else {
                if (rssiThreshold != gatewayDevice.getRssi()) {
                    needUpdate = true;
                }
                gatewayDevice.setVendorFirmwareVersion(rssiThreshold);
            }
        } else {
            if (rssiThreshold != gatewayDevice.getErrorCount()) {
                needUpdate = true;
            }
            // Values below 5376 also set DeviceFlagHasMasterKey in the flags stored next; 5375
            // sets it, 5376 does not.
            if (rssiThreshold < 5376) {
                flags |= DeviceFlag.DeviceFlagHasMasterKey.getValue();
            }
            gatewayDevice.setFirmwareVersion(rssiThreshold);
        }
        // The fixture is reloaded only when the device has none or its id differs from the product
        // id.
        if (gatewayDevice.getScene() == null || gatewayDevice.getScene().getId() != productId) {
            gatewayDevice.setFixture(this.domain.getOrLoadFixture(productId));
        }
        gatewayDevice.setFlags(flags);
        // Tracks changes that only require the unit to refresh its state.
        boolean stateChanged = false;
        if (gatewayDevice.getPriority() != updatePrio) {
            gatewayDevice.setUpdateState(updatePrio);
            stateChanged = true;
        }
        if (gatewayDevice.getProtocolVersion() != protocolVersion) {
            gatewayDevice.setProtocolVersion(protocolVersion);
            stateChanged = true;
        }
        if (gatewayDevice.getSignature() != signature) {
            gatewayDevice.setSignature(signature);
            stateChanged = true;
        }
        // Links the device to the unit at its position; the unit points back only when its address
        // equals the device's MAC.
        if (network != null) {
            Unit unit = network.findUnitById(unitCount);
            if (unit != null) {
                gatewayDevice.setUnit(unit);
                if (UiUtils.safeEquals(unit.getAddress(), gatewayDevice.getGatewayModel())) {
                    unit.setDevice(gatewayDevice);
                }
                unit.setFirmware(gatewayDevice.getErrorCount());
                // The signature becomes the unit's condition only for devices without extended
                // flags.
                if ((DeviceFlag.DeviceFlagExtended.getValue() & flags) == 0) {
                    unit.setCondition(signature);
                }
                // The upgrade-ready flag is mirrored into the network's hidden state, and a flip
                // counts as a state change.
                boolean hidden = (DeviceFlag.DeviceFlagExtendedUpgradeReady.getValue() & flags) != 0;
                if (gatewayDevice.getNetwork().isHidden() != hidden) {
                    gatewayDevice.getNetwork().setHidden(hidden);
                    stateChanged = true;
                }
                if (stateChanged) {
                    unit.notifyStateChanged();
                }
            } else {
                gatewayDevice.setUnit((Unit) null);
            }
            BluetoothGateway gateway = network.getGatewayManager().getBluetoothGateway();
            // A network without a gateway, synced more than 10 times and not detached, gets one
            // built from this advertising device: the extended-protocol CommandGateway for
            // gateway-only devices, otherwise the legacy one.
            if (gateway == null && network.getSyncMark() > 10 && !network.isDetached()) {
                if (gatewayDevice.isGatewayOnly()) {
                    BluetoothGateway gateway2 = new veldenia.ambi.gateway.bluetooth.auth.CommandGateway(this, gatewayDevice);
                    gateway = gateway2;
                } else {
                    BluetoothGateway gateway3 = new CommandGateway(this, gatewayDevice);
                    gateway = gateway3;
                }
                network.getGatewayManager().setBluetoothGateway(gateway);
                gateway.setNetwork(network);
                gateway.getDevice().setDevice(device);
                gateway.getDevice().setAltUuids(altUuids);
                CasaLog.info("faked bluetoothGateway from " + gateway + " count=" + network.getSyncMark() + "name=" + network.name() + " uuid=" + network.getUuidValue());
            }
            // The network's gateway, existing or just built, takes the firmware value from this
            // packet.
            if (gateway != null) {
                gateway.getDevice().setFirmwareVersion(rssiThreshold);
            }
        }
        if (needUpdate) {
            this.domain.dispatchSignal(EventType.deviceFound, gatewayDevice);
        }
        // Only devices without the vendor-firmware flag are reported, since only for them the
        // field was stored as firmware version.
        if ((DeviceFlag.DeviceFlagVendorFirmwareVersion.getValue() & flags) == 0) {
            this.domain.getSyncManager().track(address.toLong(), networkId, productId, rssiThreshold);
        }
        return gatewayDevice;
    }

    /**
     * Handles the short form of ids 23242 and 49923, which names only a network and a protocol. It
     * gives the network a gateway device whose class matches the protocol, disconnecting and
     * replacing a mismatched one, marks the network detached and returns the gateway's device. A
     * read error is logged and gives null.
     */
    private BluetoothGatewayDevice parseNetworkAdv(DataReader reader, BluetoothDevice device, boolean altUuids) {
        try {
            long networkId = reader.readUInt48();
            if (networkId != 0) {
                String uuidHex = String.format("%012x", Long.valueOf(networkId));
                Network2 network = this.domain.findOrCreateNetwork(uuidHex, true);
                if (network != null) {
                    BluetoothGatewayDevice gatewayDevice = null;
                    BluetoothGateway gateway = network.getGatewayManager().getBluetoothGateway();
                    // peekByte leaves the protocol byte unread.
                    int protVer = reader.peekByte();
                    if (gateway != null) {
                        gatewayDevice = gateway.getDevice();
                    }
                    if (protVer >= FirmwareProtocol.ProtocolVersionWithExtendedFirmware.getValue()) {
                        if (!(gatewayDevice instanceof BluetoothUnit)) {
                            if (gatewayDevice != null) {
                                gatewayDevice.disconnect();
                            }
                            gatewayDevice = null;
                            gateway = null;
                        }
                        if (gatewayDevice == null) {
                            gatewayDevice = new BluetoothUnit(this);
                        }
                        gatewayDevice.setProtocolVersion(protVer);
                        if (gateway == null) {
                            BluetoothGateway gateway2 = new veldenia.ambi.gateway.bluetooth.auth.CommandGateway(this, gatewayDevice);
                            gateway = gateway2;
                            network.getGatewayManager().setBluetoothGateway(gateway);
                        }
                    } else {
                        if (!(gatewayDevice instanceof HandshakeConnector)) {
                            if (gatewayDevice != null) {
                                gatewayDevice.disconnect();
                            }
                            gatewayDevice = null;
                            gateway = null;
                        }
                        if (gatewayDevice == null) {
                            gatewayDevice = new HandshakeConnector((MacAddress) null, this);
                        }
                        if (gateway == null) {
                            BluetoothGateway gateway3 = new CommandGateway(this, gatewayDevice);
                            gateway = gateway3;
                            network.getGatewayManager().setBluetoothGateway(gateway);
                        }
                    }
                    // Detached networks are skipped by the gateway-building branch in
                    // parseDevicePacket.
                    network.setDetached(true);
                    gateway.setNetwork(network);
                    // A BluetoothDevice already set is kept, so the first advertiser stays bound
                    // to the gateway.
                    if (gateway.getDevice().getBluetoothDevice() == null) {
                        gateway.getDevice().setDevice(device);
                        gateway.getDevice().setAltUuids(altUuids);
                    }
                    gateway.getDevice().setLastPacketTime(System.currentTimeMillis());
                    return gateway.getDevice();
                }
                return null;
            }
            return null;
        } catch (IOException e) {
            CasaLog.error(this + "parseNetworkAdv " + e, e);
            return null;
        }
    }

    /**
     * Dispatches on the first 16-bit value of the manufacturer payload. 23242 and 49923 go to the
     * device parser with at least 22 bytes left and to the network parser otherwise, 49923 also
     * setting altUuids. 51804 goes to parseNetworkPacket and 19456 to parseBeacon, and others are
     * logged when logging is on, except 51799. Only the device and network parsers return a
     * device.
     */
    private BluetoothGatewayDevice parseAdvertisement(DataReader reader, String name, BluetoothDevice device, int rssi) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        boolean altUuids = false;
        int productId = reader.readUnsignedShort();
        if (productId == 23242 || productId == 49923) {
            if (reader.available() >= 22) {
                if (productId == 49923) {
                    altUuids = true;
                }
                return parseDevicePacket(reader, device, name, altUuids);
            }
            if (productId == 49923) {
                altUuids = true;
            }
            return parseNetworkAdv(reader, device, altUuids);
        } else if (productId == 51804) {
            return parseNetworkPacket(reader, device, name);
        } else {
            if (productId == 19456) {
                parseBeacon(reader, rssi);
            } else if (CasaLog.enabled && productId != 51799) {
                // Drops the oldest line once more than 20 are kept, so the list never exceeds 21
                // entries.
                if (this.recentLogs.size() > 20) {
                    this.recentLogs.remove(0);
                }
                String msg = "device " + device + " type=" + device.getType() + " name=" + name + " uid=" + productId + " data=" + UiUtils.toHex(reader.getBuffer());
                if (!this.recentLogs.contains(msg)) {
                    CasaLog.info(msg);
                    this.recentLogs.add(msg);
                }
            }
            return null;
        }
    }

    /**
     * Maps each of the six service and characteristic UUIDs to the entry at the same index in
     * scanServices and returns any other UUID unchanged. The test is ==, so only these constant
     * instances match, not equal UUIDs built elsewhere.
     */
    public static UUID mapServiceUuid(UUID uuid) {
        UUID[] origServices = {serviceUuid, uuidCa50, uuidCa51, uuidCa52, uuidCa53, uuidCa54};
        UUID[] scanServices = {scanServiceUuid, notifyUuid, notifyUuid, descriptorUuid, readUuid, notifyUuid};
        for (int i = 0; i < origServices.length; i++) {
            if (origServices[i] == uuid) {
                return scanServices[i];
            }
        }
        return uuid;
    }

    /**
     * Hands each result to callbackHandler as message 1, with the running counter in arg1, the
     * signal strength in arg2 and the device and record in obj. Nothing is posted without a
     * handler, while offline or when the activity is ending.
     */
    @Override // android.bluetooth.BluetoothAdapter.LeScanCallback
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (this.context.isDestroyedOrFinishing()) {
            return;
        }
        if (this.callbackHandler != null && !this.domain.isOffline()) {
            Handler handler = this.callbackHandler;
            int i = this.messageCounter;
            this.messageCounter = i + 1;
            handler.sendMessage(handler.obtainMessage(1, i, rssi, new Object[]{device, scanRecord}));
        }
    }

    /**
     * Accepts only type 2 with length 21, then reads a 16-byte UUID as two byte-reversed 8-byte
     * halves, major, minor and a signed power byte.
     */
    private void parseBeacon(DataReader reader, int rssi) throws IOException {
        if (!this.domain.isBeaconEnabled()) {
            return;
        }
        int adType = reader.readByte();
        int adLength = reader.readByte();
        if (adType == 2 && adLength == 21) {
            State state = State.readFrom(reader, 8);
            long ab = Long.reverseBytes(state.asLong());
            State state2 = State.readFrom(reader, 8);
            UUID uuid = new UUID(ab, Long.reverseBytes(state2.asLong()));
            int major = reader.readUnsignedShort();
            int minor = reader.readUnsignedShort();
            float txPower = reader.readByte();
            // The signal must beat the power byte by 5% of its magnitude: with txPower -59 the
            // bound is -59 + 2.95 = -56.05, so rssi -50 passes and -60 does not.
            if (rssi > txPower + Math.abs(0.05f * txPower)) {
                // Every matching beacon activates its scene at full level, connecting the
                // network's gateway first if it is not connected.
                for (Beacon beacon : collectSceneBeacons()) {
                    if (UiUtils.toUuid(beacon.getUuid()).equals(uuid) && beacon.getMajor() == major && beacon.getMinor() == minor) {
                        Scene2 scene = beacon.getScene();
                        if (scene != null) {
                            Network2 hbNetwork = scene.getNetwork();
                            CasaLog.info("parseBeacon: activate scene " + scene);
                            if (!hbNetwork.isConnected()) {
                                hbNetwork.connectGateway();
                            }
                            hbNetwork.getGatewayManager().setLevelScene(1.0f, scene);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the requested state and callback already hold. A stop only takes effect if
     * the active scan uses the same callback.
     */
    private void setScanning(boolean enable, BluetoothAdapter.LeScanCallback callback) {
        if (this.bluetoothAdapter == null) {
            CasaLog.info("m_adapter null");
            return;
        }
        if (callback != null) {
            if (enable != this.scanning || callback != this.scanCallback) {
                try {
                    synchronized (this) {
                        if (enable) {
                            this.scanning = true;
                            this.scanCallback = callback;
                            this.bluetoothAdapter.startLeScan(callback);
                            CasaLog.info("start scanning");
                        } else {
                            if (this.scanning && callback == this.scanCallback) {
                                this.scanning = false;
                                this.scanCallback = null;
                                this.bluetoothAdapter.stopLeScan(callback);
                                CasaLog.info("stopped scanning");
                            }
                        }
                        // wait releases this monitor for up to 100 ms, pausing after each start or
                        // stop while other synchronized methods can still run.
                        wait(100L);
                    }
                    return;
                } catch (Exception e) {
                    CasaLog.error("scan " + enable + " failed: " + e, e);
                    return;
                }
            }
            return;
        }
        CasaLog.info("callback null");
    }

    /**
     * Pruning first keeps devices with a closed GATT from counting as connecting.
     */
    private boolean isConnecting(BluetoothGatewayDevice target) {
        pruneDisconnected();
        for (BluetoothGatewayDevice gatewayDevice : this.connectingDevices) {
            if (gatewayDevice == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first element that is the same object as target and removes it by index, so only
     * identity counts, not equals.
     */
    private void removeConnection(BluetoothGatewayDevice target) {
        int index = 0;
        Iterator<BluetoothGatewayDevice> it = this.connectingDevices.iterator();
        while (true) {
            if (!it.hasNext()) {
                index = -1;
                break;
            }
            BluetoothGatewayDevice gatewayDevice = it.next();
            if (gatewayDevice == target) {
                break;
            }
            index++;
        }
        if (index != -1) {
            this.connectingDevices.remove(index);
        }
    }

    /**
     * Disconnects registered devices, aborts each network gateway's connection and then empties
     * connectingDevices, including entries not yet closed. The state receiver is unregistered only
     * when deregister is true, as from resetConnector.
     */
    synchronized void closeLeService(boolean deregister) {
        for (BluetoothGatewayDevice gatewayDevice : getDevices()) {
            gatewayDevice.disconnect();
        }
        for (Network2 net : this.domain.getNetworksSnapshot()) {
            GatewayManager gm = net.getGatewayManager();
            if (gm != null) {
                BluetoothGateway gateway = gm.getBluetoothGateway();
                if (gateway != null) {
                    gateway.abortConnection();
                }
            }
        }
        pruneDisconnected();
        CasaLog.info("should be cleared " + this.connectingDevices.size());
        this.connectingDevices.clear();
        stopScan();
        if (deregister && this.stateReceiver != null) {
            this.context.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }
        // Set here as well because stopScan returns early without an adapter or when the active
        // callback differs.
        this.scanning = false;
        Network2 net2 = this.domain.getSelectedNetwork();
        if (net2 != null) {
            BluetoothGateway gateway2 = net2.getGatewayManager().getBluetoothGateway();
            if (gateway2 != null) {
                gateway2.reset();
            }
        }
        // Message numbering starts again from 0 for the next session.
        this.messageCounter = 0;
        CasaLog.info("closed LEService");
    }

    /**
     * Signals deviceLost, then removes the device under the registry lock.
     */
    private void removeDevice(BluetoothGatewayDevice device) {
        this.domain.dispatchSignal(EventType.deviceLost, device);
        synchronized (this.knownDevices) {
            this.knownDevices.remove(device);
        }
    }

    /**
     * With true, a domain with Bluetooth off or an earlier declined prompt gives false. Otherwise
     * it tries the false path and, if that fails, asks the user to enable Bluetooth with request
     * code 1, answered in handleActivityResult. With false, a missing or disabled adapter gives
     * false, the latter also closing the service, and an enabled one starts a ScanThread and a
     * CrashReportThread and records the start time.
     */
    boolean initialize(boolean stopScanning) {
        if (this.domain.isBluetoothDisabled() || (stopScanning && this.enableDeclined)) {
            return false;
        }
        if (stopScanning) {
            if (initialize(false)) {
                return true;
            }
            CasaLog.info("bt not enabled");
            this.context.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            return false;
        } else if (this.bluetoothAdapter == null) {
            CasaLog.error("Unable to obtain a BluetoothAdapter.", null);
            return false;
        } else if (!this.bluetoothAdapter.isEnabled()) {
            closeLeService(false);
            return false;
        } else {
            new Thread(new ScanThread(this)).start();
            new Thread(new CrashReportThread(this)).start();
            this.lastScanStart = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Only logs while in background or offline; otherwise it sorts devices into the two download
     * queues and decides on a rescan.
     */
    final void periodicCheck() {
        boolean background = this.inBackground;
        if (!background && !this.domain.isOffline()) {
            boolean triggerCrashes = true;
            boolean triggerConfigs = true;
            ArrayList<BluetoothGatewayDevice> strings = new ArrayList();
            ArrayList<BluetoothGatewayDevice> crashes = new ArrayList<>();
            List<BluetoothGatewayDevice> devices = getDevices();
            long millis = System.currentTimeMillis();
            long durationSinceStart = millis - this.lastScanStart;
            // Crash reports are fetched only 20 s after lastScanStart and with a network
            // connection.
            boolean canCheckCrashes = durationSinceStart > 20000 && this.domain.getCloudConnector().isNetworkAvailable();
            for (BluetoothGatewayDevice gatewayDevice : devices) {
                Fixture fixture = gatewayDevice.getScene();
                // A device whose reconnectIfNeeded returns true leaves the registry; only the
                // others can be queued for fixture loading.
                if (gatewayDevice.reconnectIfNeeded()) {
                    removeDevice(gatewayDevice);
                } else if (fixture != null && fixture.getStatus() == FixtureStatus.FixtureStatusNotFound) {
                    strings.add(gatewayDevice);
                }
                if (canCheckCrashes && (gatewayDevice.getFlags() & DeviceFlag.DeviceFlagCrashReport.getValue()) != 0) {
                    CasaLog.info(this + " chrashed device " + gatewayDevice);
                    crashes.add(gatewayDevice);
                }
            }
            // A queue is refilled and its chain started only when empty, so one load chain per
            // queue runs at a time.
            if (strings.size() > 0) {
                synchronized (this.pendingConfigs) {
                    if (this.pendingConfigs.size() != 0) {
                        triggerConfigs = false;
                    }
                    if (triggerConfigs) {
                        this.pendingConfigs.addAll(strings);
                    }
                }
                if (triggerConfigs) {
                    loadNextConfig();
                }
            }
            if (crashes.size() > 0) {
                synchronized (this.pendingCrashes) {
                    if (this.pendingCrashes.size() == 0) {
                        this.pendingCrashes.addAll(crashes);
                    } else {
                        triggerCrashes = false;
                    }
                }
                if (triggerCrashes) {
                    // Resetting lastScanStart delays the next crash check by another 20 s.
                    this.lastScanStart = millis;
                    loadNextCrash();
                }
            }
            long fromLast = millis - this.lastSeenTime;
            // scanCount is post-incremented, so the check first passes on the tenth call, and then
            // also needs 8 s without a parsed advertisement or scanning off. Once it passes the
            // counter resets even when the rescan is skipped for Bluetooth off, no adapter or a
            // connection in progress; until then it keeps climbing and the test repeats each call.
            if (this.scanCount++ > 8 && (fromLast >= 8000 || !this.scanning)) {
                this.scanCount = 0;
                if (!this.domain.isBluetoothDisabled() && this.bluetoothAdapter != null && !isAnyConnecting()) {
                    CasaLog.info("rescan fromLast=" + fromLast);
                    rescan();
                    return;
                }
                return;
            }
            return;
        }
        CasaLog.info(this + "m_toBackground true");
    }

    /**
     * A provider whose check throws counts as off; the dialog is shown only when both the gps and
     * network providers are off.
     */
    private void checkLocation() {
        if (this.locationManager != null) {
            boolean gpsok = false;
            boolean networkok = false;
            try {
                gpsok = this.locationManager.isProviderEnabled("gps");
            } catch (Exception e) {
            }
            try {
                networkok = this.locationManager.isProviderEnabled("network");
            } catch (Exception e2) {
            }
            CasaLog.info(this + " checkLocation gps=" + gpsok + ", network=" + networkok);
            if (!gpsok && !networkok) {
                UiUtils.showAlertDialog(this.context, "LocationSetting", R.string.location_off_alert, R.string.btn_yes, new SettingsClickListener(this), R.string.btn_cancel, null);
            }
        }
    }

    private void clearDevices() {
        synchronized (this.knownDevices) {
            this.knownDevices.clear();
        }
    }

    private synchronized boolean hasConnections() {
        pruneDisconnected();
        return this.connectingDevices.size() > 0;
    }

    /**
     * Checks registry devices and every network's gateway, since gateways need not be in the
     * registry; periodicCheck skips rescans while either is connecting.
     */
    private boolean isAnyConnecting() {
        for (BluetoothGatewayDevice device : getDevices()) {
            if (device.getConnectionState() == ConnectionState.ConnectionConnecting) {
                return true;
            }
        }
        for (Network2 net : this.domain.getNetworksSnapshot()) {
            BluetoothGateway gw = net.getGatewayManager().getBluetoothGateway();
            if (gw != null && gw.getConnectionState() == ConnectionState.ConnectionConnecting) {
                return true;
            }
        }
        return false;
    }

    // Beacons of all networks with beacons, each unit beacon combined with its network beacon.
    private List<Beacon> collectSceneBeacons() {
        // A missing or disabled network beacon also turns off every unit beacon of that network.
        ArrayList<Beacon> list = new ArrayList<>();
        for (Network2 net : this.domain.getNetworksSnapshot()) {
            if (!net.hasBeacons()) {
                continue;
            }
            Beacon networkBeacon = net.getBeaconConfig().getBeacon();
            if (networkBeacon != null && networkBeacon.isEnabled()) {
                if (networkBeacon.getScene() != null) {
                    list.add(networkBeacon);
                }
                for (Unit unit : net.getUnits()) {
                    Beacon unitBeacon = unit.getBeacon();
                    if (unitBeacon != null && unitBeacon.getScene() != null && unitBeacon.isEnabled()) {
                        list.add(Beacon.merge(networkBeacon, unitBeacon));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Records under two bytes are dropped, and so is every record while in background or while the
     * activity is ending.
     */
    synchronized void handleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanRecord != null && scanRecord.length >= 2 && !this.inBackground && !this.context.isDestroyedOrFinishing()) {
            // Name kept when the record has no name field or decoding fails.
            String name = "demo led";
            try {
                // Prefers the complete local name, AD type 9, over the shortened one, type 8. The
                // name length is the field length minus its type byte: a field 05 09 followed by
                // abcd gives 4 bytes from offset+2.
                int nameField = findAdField(9, scanRecord);
                if (nameField != -1) {
                    name = new String(scanRecord, nameField + 2, (scanRecord[nameField] & 255) - 1, "UTF-8");
                } else {
                    int nameField2 = findAdField(8, scanRecord);
                    if (nameField2 != -1) {
                        name = new String(scanRecord, nameField2 + 2, (scanRecord[nameField2] & 255) - 1, "UTF-8");
                    }
                }
            } catch (Exception e) {
                CasaLog.error(this + "onLeScan name " + e, e);
            }
            // Records without a manufacturer-specific field, AD type 255, carry nothing to parse.
            int vendorField = findAdField(255, scanRecord);
            if (vendorField == -1) {
                return;
            }
            int deviceType = device.getType();
            // Type 3 is BluetoothDevice.DEVICE_TYPE_DUAL; such devices are skipped.
            boolean ignore = deviceType == 3;
            if (!ignore) {
                // For the scan target, samples are taken only from records whose manufacturer
                // payload starts with bytes 76 and 0.
                if (this.scanTarget != null && this.scanTarget.getBluetoothDevice() != null && this.scanTarget.getBluetoothDevice().getAddress().equals(device.getAddress())) {
                    if (vendorField + 3 < scanRecord.length && scanRecord[vendorField + 2] == 76 && scanRecord[vendorField + 3] == 0) {
                        this.rssiSamples.add(Integer.valueOf(rssi));
                    }
                }
                // The reader spans the manufacturer payload after the type byte, so its length is
                // the length byte minus one.
                DataReader reader = new DataReader(scanRecord, vendorField + 2, (scanRecord[vendorField] & 255) - 1);
                try {
                    BluetoothGatewayDevice created = parseAdvertisement(reader, name, device, rssi);
                    if (created != null) {
                        // Devices with a session neither refresh lastSeenTime nor record signal
                        // strength, and no device records it while forceRescan is set.
                        if (!created.hasSession()) {
                            updateLastSeen(System.currentTimeMillis());
                        }
                        if (!this.forceRescan && !created.hasSession()) {
                            created.recordRssi(rssi);
                        }
                    }
                } catch (Exception e2) {
                    CasaLog.error("onLescan " + e2, e2);
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a GATT to btDevice with target as its callback and no auto-connect. It refuses when
     * target is already connecting, when connections exist and canConnectMore is false, or when
     * target still holds a GATT; a refusal marks the target closed and schedules dispatch 1.
     */
    private synchronized void connectDevice(BluetoothDevice btDevice, BluetoothGatewayDevice target) {
        CasaLog.info("connectDevice " + target + " bt=" + btDevice + " count=" + this.connectingDevices.size());
        if (btDevice != null && target != null) {
            boolean failed = false;
            if (isConnecting(target)) {
                CasaLog.info("connectDevice: should not happen, already connecting");
                target.disconnect();
                failed = true;
            }
            if (!failed && this.connectingDevices.size() > 0 && !canConnectMore()) {
                CasaLog.info("too many connections " + this.connectingDevices.size());
                // With too many connections the newest tracked connection is disconnected too,
                // besides failing this request.
                this.connectingDevices.get(this.connectingDevices.size() - 1).disconnect();
                failed = true;
            }
            if (!failed && target.getGatt() != null) {
                CasaLog.info("should not happen, old gatt exists!");
                target.disconnect();
                failed = true;
            }
            if (failed) {
                target.setConnectionState(ConnectionState.ConnectionClosed);
                target.scheduleDispatch(1);
                return;
            }
            // Scanning stays off after this until startScan or rescan runs again.
            stopScan();
            BluetoothGatt gatt = btDevice.connectGatt(this.context, false, target);
            // Only a non-null GATT is stored and tracked; the attempt time is recorded either way.
            if (gatt != null) {
                target.gatt = gatt;
                this.connectingDevices.add(target);
                target.setReady(false);
            }
            CasaLog.info("connected to device " + btDevice + " type=" + btDevice.getType() + " got " + gatt);
            target.timestamps[1] = System.currentTimeMillis();
            return;
        }
        CasaLog.info("connectDevice null");
    }

    /**
     * Reads the head of pendingConfigs without removing it; a head without a fixture is dropped,
     * and this call starts nothing else. The fixture is marked loading before sendReset, whose
     * FixtureImportCallback receives the device and fixture.
     */
    final void loadNextConfig() {
        BluetoothGatewayDevice target;
        synchronized (this.pendingConfigs) {
            if (this.pendingConfigs.size() == 0) {
                return;
            }
            target = this.pendingConfigs.get(0);
            if (target.getScene() == null) {
                this.pendingConfigs.remove(0);
                return;
            }
        }
        CasaLog.info(this + "loadConfig " + target);
        final Fixture productInfo = target.getScene();
        productInfo.setStatus(FixtureStatus.FixtureStatusLoading);
        target.sendReset(new FixtureImportCallback(this, target, productInfo));
    }

    /**
     * Reads the head of pendingCrashes without removing it and starts its data request; the done
     * callback goes inside the ReportCallback.
     */
    final void loadNextCrash() {
        BluetoothGatewayDevice target;
        synchronized (this.pendingCrashes) {
            if (this.pendingCrashes.size() == 0) {
                return;
            }
            target = this.pendingCrashes.get(0);
        }
        CasaLog.info(this + "loadCrash " + target);
        CrashReportDoneCallback callback = new CrashReportDoneCallback(this, target);
        target.sendDataRequest(new ReportCallback(this, target, callback));
    }

    /**
     * Allows more connections only in a multi domain and below 4 tracked ones: 3 gives true, 4
     * false, and a non-multi domain always gets false.
     */
    private synchronized boolean canConnectMore() {
        pruneDisconnected();
        return this.domain.isMulti() && this.connectingDevices.size() < 4;
    }

    /**
     * Iterates a copy so removal does not disturb the loop. closeGatt sets the ready flag after
     * the GATT is closed and connectDevice clears it, so here it marks finished connections, and
     * the flag is cleared as they are dropped.
     */
    private void pruneDisconnected() {
        List<BluetoothGatewayDevice> kicked = new ArrayList<>(this.connectingDevices);
        for (BluetoothGatewayDevice gatewayDevice : kicked) {
            if (gatewayDevice.isReady()) {
                removeConnection(gatewayDevice);
                gatewayDevice.setReady(false);
            }
        }
    }

    /**
     * Restarts scanning by a stop then a start, unless the activity is ending.
     */
    private void rescan() {
        if (this.context.isDestroyedOrFinishing()) {
            return;
        }
        stopScan();
        startScan();
    }

    /**
     * Closes the service with the receiver unregistered, clears each device's state and signals
     * its loss, empties the registry, then quits the loopers of both handlers.
     */
    private void resetConnector() {
        CasaLog.info("BluetoothConnector.reset");
        closeLeService(true);
        for (BluetoothGatewayDevice gatewayDevice : getDevices()) {
            gatewayDevice.clearState();
            this.domain.dispatchSignal(EventType.deviceLost, gatewayDevice);
        }
        clearDevices();
        if (this.callbackHandler != null) {
            this.callbackHandler.getLooper().quit();
            this.callbackHandler = null;
        }
        if (this.handlerLooper != null) {
            this.handlerLooper.getLooper().quit();
            this.handlerLooper = null;
        }
    }

    private void startScan() {
        setScanning(true, this);
    }

    private void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is kept so closeLeService(true) can unregister it.
        this.context.registerReceiver(this.stateReceiver = new StateReceiver(this), filter);
    }

    /**
     * Does nothing if a timer exists; KeepAliveTask runs at once and then every 500 ms on the
     * timer's thread.
     */
    private void startTimer() {
        if (this.timer != null) {
            return;
        }
        this.timer = new Timer();
        this.timerTask = new KeepAliveTask(this);
        this.timer.schedule(this.timerTask, 0L, 500L);
    }

    private void stopScan() {
        setScanning(false, this);
    }

    /**
     * Cancels the task, then purges and cancels the timer so startTimer can create a new one.
     */
    private void stopTimer() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        if (this.timer != null) {
            this.timer.purge();
            this.timer.cancel();
            this.timer = null;
        }
    }

    public Handler getHandler() {
        return this.handlerLooper;
    }

    /**
     * Returns the first registry device whose getNetwork() is the very object passed in, or null.
     */
    public BluetoothGatewayDevice findByFixture(Unit fixture) {
        for (BluetoothGatewayDevice gatewayDevice : getDevices()) {
            if (gatewayDevice.getNetwork() == fixture) {
                return gatewayDevice;
            }
        }
        return null;
    }

    /**
     * Compares the MAC by equals with each device's getGatewayModel; a null MAC gives null.
     */
    public BluetoothGatewayDevice findByIdentity(MacAddress identity) {
        if (identity != null) {
            for (BluetoothGatewayDevice gatewayDevice : getDevices()) {
                if (identity.equals(gatewayDevice.getGatewayModel())) {
                    return gatewayDevice;
                }
            }
        }
        return null;
    }

    /**
     * Disconnects and closes the GATT, then flags target ready so the next pruneDisconnected drops
     * it from connectingDevices. Any Throwable is logged, and then the target is not flagged.
     */
    public void closeGatt(BluetoothGatt gatt, BluetoothGatewayDevice target) {
        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            if (target != null) {
                target.setReady(true);
            }
        } catch (Throwable e) {
            CasaLog.error("gattClose: " + e, e);
        }
    }

    /**
     * The send methods share one pattern: only a connected target gets the request, cast to
     * BluetoothGatewayDevice, and otherwise the listener is told of failure at once.
     */
    public void sendIntCommand(GatewayInfo target, int command, ResultListener callback) {
        if (target != null && target.isConnected()) {
            ((BluetoothGatewayDevice) target).blink(command, callback);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    public void sendCommand(GatewayInfo target, ResultListener callback) {
        if (target != null && target.isConnected()) {
            ((BluetoothGatewayDevice) target).sendFirmwareQuery(callback);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * A target that is not connected reports UnpairStateFailed to the listener.
     */
    public void sendUnpair(GatewayInfo target, UnpairListener unpairListener) {
        if (target != null && target.isConnected()) {
            ((BluetoothGatewayDevice) target).sendCommand(unpairListener);
        } else if (unpairListener != null) {
            unpairListener.onUnpairState(UnpairState.UnpairStateFailed);
        }
    }

    public void sendNetworkAssignment(GatewayInfo target, Network2 net, Cell password, boolean force, ResultListener callback) {
        if (target != null && target.isConnected()) {
            ((BluetoothGatewayDevice) target).pairNetwork(net, password, force, callback);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    public void sendFixtureCommand(GatewayInfo target, Unit fixture, boolean force, ResultListener callback) {
        if (target != null && target.isConnected()) {
            ((BluetoothGatewayDevice) target).pairUnit(fixture, force, callback);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * The state test and startConnecting run under the device's lock, so two callers cannot both
     * start it; connectDevice runs after the lock is released. An open device with a session only
     * has its session refreshed, and one that is not disconnected is left alone.
     */
    public void connect(BluetoothGatewayDevice device) {
        if (device == null) {
            return;
        }
        BluetoothDevice btDevice;
        synchronized (device) {
            if (device.getConnectionState() == ConnectionState.ConnectionOpened && device.hasSession()) {
                CasaLog.info("already connected to " + device);
                device.refreshSession();
                return;
            }
            if (!device.isDisconnected()) {
                CasaLog.info("not connectable target " + device);
                return;
            }
            device.startConnecting();
            btDevice = device.getBluetoothDevice();
        }
        CasaLog.info("connecting to " + device);
        connectDevice(btDevice, device);
    }

    public void setClientUpdateState(ClientUpdateState state) {
        this.clientUpdateState = state;
    }

    /**
     * Decides for one network's gateway, in order: no gateway or no BluetoothDevice only logs; a
     * connect pending 15 s or more, such as 16000 ms, is aborted; existing connections in single
     * mode stop here; a closed gateway is started through enableStateNotify unless, in single
     * mode, fixture or crash downloads are queued.
     */
    public void checkConnection(Network2 network) {
        boolean multi = canConnectMore();
        if (network == null || this.networkDisabled) {
            CasaLog.info(this + "network " + network + " disabled " + this.networkDisabled);
            return;
        }
        BluetoothGateway gateway = network.getGatewayManager().getBluetoothGateway();
        long age;
        if (gateway == null || gateway.getDevice().getBluetoothDevice() == null) {
            CasaLog.info(this + " no gateway");
        } else if (gateway.getConnectionState() == ConnectionState.ConnectionConnecting
                && (age = System.currentTimeMillis() - gateway.getDevice().getConnectTime()) >= 15000) {
            gateway.abortConnection();
            CasaLog.info(this + " connect timeout " + age);
        } else if (hasConnections() && !multi) {
            CasaLog.info("BluetoothConnector.checkConnectionToNetwork connected");
        } else if (gateway.getConnectionState() == ConnectionState.ConnectionClosed) {
            synchronized (this.pendingConfigs) {
                if (!multi && this.pendingConfigs.size() > 0) {
                    CasaLog.info(this + "configs " + this.pendingConfigs.size());
                    return;
                }
            }
            synchronized (this.pendingCrashes) {
                if (!multi && this.pendingCrashes.size() > 0) {
                    CasaLog.info(this + "crashes " + this.pendingCrashes.size());
                    return;
                }
            }
            gateway.enableStateNotify();
        }
    }

    /**
     * Only clears the report-pending flag of connected entries; nothing is disconnected here.
     */
    public void disconnectAll(ArrayList<GatewayInfo> pendings) {
        for (GatewayInfo gatewayInfo : pendings) {
            if (gatewayInfo.isConnected()) {
                ((BluetoothGatewayDevice) gatewayInfo).setReportPending(false);
            }
        }
    }

    /**
     * The registry is walked under its lock, so no device is added or removed while each is
     * serialized.
     */
    public void writeDiagnostics(JSONObject data) {
        try {
            data.put("centralManagerState", getCentralState());
            JSONArray devlist = new JSONArray();
            synchronized (this.knownDevices) {
                for (BluetoothGatewayDevice gatewayDevice : this.knownDevices) {
                    devlist.put(gatewayDevice.buildDiagnostics());
                }
            }
            data.put("devices", devlist);
        } catch (JSONException e) {
            CasaLog.error(this + " buildDiagnostics " + e, e);
        }
    }

    public void setNetworkDisabled(boolean disabled) {
        this.networkDisabled = disabled;
    }

    /**
     * Result code 0 is Activity.RESULT_CANCELED and sets enableDeclined, so initialize(true) will
     * not ask again; any other result retries initialize(false). Request 2 is only logged, and
     * other codes return false for the caller to handle.
     */
    public boolean handleActivityResult(int requestCode, int resultCode) {
        if (requestCode == 1) {
            if (resultCode == 0) {
                CasaLog.info("REQUEST_ENABLE_BT canceled");
                this.enableDeclined = true;
            } else {
                try {
                    initialize(false);
                } catch (Throwable e) {
                    CasaLog.error(this + " handleActivityResult initialize " + e, e);
                }
            }
            return true;
        } else if (requestCode != 2) {
            return false;
        } else {
            CasaLog.info(this + " location request " + resultCode);
            return true;
        }
    }

    /**
     * True when a registry device belongs to this very network and its unit count equals unitPos.
     */
    public boolean hasDeviceFor(int unitPos, Network2 network) {
        for (BluetoothGatewayDevice device : getDevices()) {
            if (device.getNetworkInfo() == network && device.getUnitCount() == unitPos) {
                return true;
            }
        }
        return false;
    }

    public boolean canSend(GatewayInfo current) {
        return current != null && current.isConnected() && ((BluetoothGatewayDevice) current).supportsBlinking();
    }

    /**
     * Under the list's lock, marks each connected device that is not yet pending and not already
     * listed, and appends it to pendingDevices; returns true if any was marked.
     */
    public boolean markPending(ArrayList<GatewayInfo> devices, ArrayList<GatewayInfo> pendingDevices) {
        boolean changed;
        synchronized (devices) {
            changed = false;
            Iterator<GatewayInfo> it = devices.iterator();
            while (it.hasNext()) {
                GatewayInfo device = it.next();
                if (device.isConnected()) {
                    BluetoothGatewayDevice bluetoothDevice = (BluetoothGatewayDevice) device;
                    if (!bluetoothDevice.isReportPending() && !pendingDevices.contains(bluetoothDevice)) {
                        bluetoothDevice.setReportPending(true);
                        if (!pendingDevices.contains(bluetoothDevice)) {
                            pendingDevices.add(bluetoothDevice);
                        }
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Returns getVendorId widened to int for Bluetooth devices and 0 for any other type.
     */
    public int getRssi(GatewayInfo target) {
        return target instanceof BluetoothGatewayDevice ? (int) ((BluetoothGatewayDevice) target).getVendorId() : 0;
    }

    public ClientUpdateState getClientUpdateState() {
        return this.clientUpdateState;
    }

    public List<BluetoothGatewayDevice> devicesOf(Network2 target) {
        List<BluetoothGatewayDevice> collect = new ArrayList<>();
        for (BluetoothGatewayDevice gatewayDevice : getDevices()) {
            if (gatewayDevice.getNetworkInfo() == target) {
                collect.add(gatewayDevice);
            }
        }
        return collect;
    }

    public void sendRequest(GatewayInfo target, ResultListener callback) {
        if (target != null && target.isConnected()) {
            ((BluetoothGatewayDevice) target).sendUpdate(callback);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * Rebuilds reconnect under its lock. Idle devices are instead marked report-pending and added
     * to pendingDevices once. A non-idle device joins reconnect only with a BluetoothDevice and a
     * loaded fixture, when it is not ignored and supports network mode, scanning and its checks.
     */
    public void collectReconnect(ArrayList<GatewayInfo> reconnect, ArrayList<GatewayInfo> pendingDevices) {
        List<BluetoothGatewayDevice> devices = getDevices();
        synchronized (reconnect) {
            reconnect.clear();
            for (BluetoothGatewayDevice gatewayDevice : devices) {
                if (gatewayDevice.isIdle()) {
                    gatewayDevice.setReportPending(true);
                    if (!pendingDevices.contains(gatewayDevice)) {
                        pendingDevices.add(gatewayDevice);
                    }
                } else if (gatewayDevice.getBluetoothDevice() != null && gatewayDevice.getScene() != null && gatewayDevice.getScene().isLoaded() && !this.domain.isIgnored(gatewayDevice) && gatewayDevice.supportsNetworkMode() && gatewayDevice.isScanning() && gatewayDevice.isSupported()) {
                    reconnect.add(gatewayDevice);
                }
            }
        }
    }

    /**
     * Replaces the registry with devices built from the devices array; non-object entries are
     * skipped, and a missing or empty array leaves the registry empty.
     */
    public void restoreDevices(JSONObject data) {
        clearDevices();
        JSONArray devlist = data.optJSONArray("devices");
        if (devlist != null && devlist.length() > 0) {
            for (int i = 0; i < devlist.length(); i++) {
                JSONObject port = devlist.optJSONObject(i);
                if (port != null) {
                    synchronized (this.knownDevices) {
                        this.knownDevices.add(BluetoothGatewayDevice.fromJson(port, this));
                    }
                }
            }
        }
    }

    public void setForceRescan(boolean rescan) {
        this.forceRescan = rescan;
    }

    /**
     * Copies under the lock, so callers iterate without holding it and concurrent changes cannot
     * raise ConcurrentModificationException; the copy may be out of date.
     */
    public List<BluetoothGatewayDevice> getDevices() {
        List<BluetoothGatewayDevice> list;
        synchronized (this.knownDevices) {
            list = new ArrayList<>(this.knownDevices);
        }
        return list;
    }

    /**
     * Starts a new sample list; handleScanResult fills it from the target's advertisements until
     * averageRssi runs.
     */
    public void setScanTarget(GatewayInfo info) {
        this.rssiSamples = new ArrayList();
        this.scanTarget = info;
    }

    public Domain getDomain() {
        return this.domain;
    }

    /**
     * Codes: 4 scanning with connections, 3 connections only, 2 scanning only, 1 adapter on and
     * idle, 0 no adapter or adapter off.
     */
    public int getCentralState() {
        if (this.bluetoothAdapter == null) {
            return 0;
        }
        if (this.scanning && hasConnections()) {
            return 4;
        }
        if (hasConnections()) {
            return 3;
        }
        if (this.scanning) {
            return 2;
        }
        return !this.bluetoothAdapter.isEnabled() ? 0 : 1;
    }

    // Mean of the collected samples after dropping the lowest and highest 20%.
    public int averageRssi() {
        // Clearing the target first stops new samples from being added.
        this.scanTarget = null;
        Collections.sort(this.rssiSamples);
        int size = this.rssiSamples.size();
        if (size > 0) {
            // Example: samples -80, -70, -60, -50, -40 give cut 1 and keep -70, -60, -50, sum
            // -180, mean -60. With one or two samples the cut rounds to 0 and all are kept;
            // integer division truncates, so -181 / 3 gives -60.
            int cut = Math.round(size * 0.2f);
            List<Integer> samples = this.rssiSamples.subList(cut, size - cut);
            this.rssiSamples = null;
            int sum = 0;
            for (Integer num : samples) {
                int r = num.intValue();
                sum += r;
            }
            return sum / samples.size();
        }
        // Value used when no sample was collected.
        return -75;
    }

    /**
     * Counts registry devices that are neither idle nor ignored by the domain.
     */
    public int countActive() {
        List<BluetoothGatewayDevice> list = getDevices();
        int activeCount = 0;
        for (BluetoothGatewayDevice gatewayDevice : list) {
            if (!gatewayDevice.isIdle() && !this.domain.isIgnored(gatewayDevice)) {
                activeCount++;
            }
        }
        return activeCount;
    }

    public boolean isInBackground() {
        return this.inBackground;
    }

    /**
     * While an update is required, returns an object whose update entry has forced set to true,
     * and moves the state to notified so later calls get the domain's data.
     */
    public JSONObject getInitData() {
        if (getClientUpdateState() == ClientUpdateState.ClientUpdateRequired) {
            JSONObject data = new JSONObject();
            JSONObject update = new JSONObject();
            try {
                update.put("forced", true);
                data.put("update", update);
                setClientUpdateState(ClientUpdateState.ClientUpdateNotified);
            } catch (JSONException ke) {
                CasaLog.error("fake init data " + ke, ke);
            }
            return data;
        }
        return this.domain.getInitData();
    }

    /**
     * Keeps the latest time, so an older timestamp never moves it back.
     */
    private void updateLastSeen(long time) {
        if (time > this.lastSeenTime) {
            this.lastSeenTime = time;
        }
    }

    /**
     * Resets message numbering and registers the state receiver, then checks location providers on
     * Android M and later.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        this.messageCounter = 0;
        registerStateReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocation();
        }
    }

    /**
     * enterBackground disconnects devices before closeLeService tears down; the state receiver
     * stays registered until destroy.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        enterBackground();
        closeLeService(false);
        stopTimer();
    }

    /**
     * initialize runs first and may prompt to enable Bluetooth, then scanning resumes and the 500
     * ms timer starts.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        initialize(true);
        enterForeground();
        startTimer();
    }

    /**
     * Final teardown, including the handler loopers and the receiver.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        resetConnector();
    }

    /**
     * Prefix for log lines, identifying the instance by hash code.
     */
    @Override
    public String toString() {
        return "BluetoothConnector(" + hashCode() + "): ";
    }
}
