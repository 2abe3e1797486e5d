/*
 * Models one Bluetooth LE peripheral as a GATT callback and runs a queue of DeviceAction objects
 * against it. Public request methods build an operation, set its callback, a 15000 ms timeout and
 * whether it is exclusive, then pass it to dispatchAction. dispatchAction may hand the action to
 * the open device of the same unit in the network's gateway; otherwise it queues the action, arms
 * a TimeoutRunnable and schedules processQueue through the connector's Handler. processQueue
 * connects first while the link is not opened, then starts each pending action. GATT callbacks
 * become DeviceEvent objects that dispatchEvent matches against queued actions to finish them and
 * release the next exclusive one, while connection state, timestamps and counters are shared by
 * all these paths.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.connection.GatewayState;
import veldenia.ambi.gateway.bluetooth.command.HandshakeConnector;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.DeviceKey;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventType;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.MacAddress;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkMode;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothGatewayDevice extends BluetoothGattCallback implements GatewayInfo
{
	enum PairResponse
	{
		PairResponseOK,
		PairResponseFailed,
		PairResponseTimeout,
		PairResponseUntrusted,
	}

	/**
	 * Optional gateway session; when set, connection transitions are reported to it, disconnect is
	 * delegated to it and actions are never redirected away from this device.
	 */
	private BluetoothGateway session;
	protected BluetoothGatt	gatt;

	protected int unitId;

	/**
	 * Compared against the clock by reconnectIfNeeded to decide whether the peripheral is dropped.
	 */
	private long lastPacketTime;
	/**
	 * Moves Closed to Connecting in startConnecting, to Opened in handleConnectionOpened and back
	 * to Closed in resetConnection or clearState.
	 */
	private ConnectionState connectionState = ConnectionState.ConnectionClosed;
	protected long connectTime;
	/**
	 * Raised by any GATT callback with a non-zero status and cleared when the connection opens; in
	 * onConnectionStateChange a second connect failure with status 133 while it is still set
	 * starts a ReconnectTask.
	 */
	protected boolean hasError;
	final BluetoothConnector connector;
	private boolean blocked;
	private MacAddress address;
	private boolean ready;
	private byte vendorId;
	private long disconnectTime;
	Unit unit;
	private String deviceName;
	private int rssiThreshold;
	private BluetoothGattService service;
	private byte signature;
	private int averageRssi;
	byte[] lastData;
	private Fixture fixture;
	private boolean reportPending;
	private int sampleCount;
	/**
	 * Ring buffer for recordRssi; the slot written is sampleCount modulo 7.
	 */
	private final int[] rssiSamples = new int[7];
	/**
	 * Zero until negotiated; getMtu then substitutes a default, and resetConnection puts it back
	 * to 23.
	 */
	protected int mtu;
	private boolean timedOut;
	private int vendorFirmwareVersion;
	protected boolean altUuids;
	/**
	 * Reset to 0 when a connection opens and pre-incremented by nextSequence, so the first signed
	 * write on each connection uses 1.
	 */
	private int sequence;
	private int notifyCount;
	protected int readCount, writeCount;
	private int firmwareVersion;
	private int updateState;
	protected byte[] responseData;

	protected int protocolVersion;
	protected int flags;
	BluetoothDevice device;
	/**
	 * Connection milestones in milliseconds: slot 0 connect start, 2 connection state change, 3
	 * first characteristic read issued, 4 connection opened, 5 descriptor write;
	 * logConnectionTimes prints the gaps and then zeroes every slot.
	 */
	final public long[] timestamps = new long[9];

	long networkId;
	/**
	 * Guarded by its own monitor; every reader copies it under the lock and iterates the copy, so
	 * action callbacks may add or remove entries while the loop runs.
	 */
	private final LinkedList<DeviceAction> actionQueue;
	final Domain domain;
	Network2 network;

	/**
	 * The domain is read from the connector once here and kept for signals and the ignored-unit
	 * list.
	 */
	public BluetoothGatewayDevice(MacAddress address, BluetoothConnector connector)
	{
		this.address = address;
		this.connector = connector;
		actionQueue = new LinkedList<DeviceAction>();
		connectionState = ConnectionState.ConnectionClosed;
		domain = this.connector.getDomain();
		this.sequence = 0;
		this.notifyCount = 0;
		this.readCount = 0;
		this.writeCount = 0;
	}

	/**
	 * Restores a device from the keys written by buildDiagnostics, always as a HandshakeConnector
	 * with no peripheral attached. networkUUID is parsed as hexadecimal into networkId; the
	 * network is looked up by that string without creating one, and the unit is resolved by unitID
	 * only when the network exists, so a missing network leaves both network and unit null.
	 */
	public static BluetoothGatewayDevice fromJson(JSONObject jo, BluetoothConnector connector)
	{
		MacAddress address = MacAddress.parse(jo.optString("address", null));
		BluetoothGatewayDevice device = new HandshakeConnector(address, connector);
		device.device = null;
		device.deviceName = jo.optString("name", null);
		int type = jo.optInt("type");
		device.firmwareVersion = UiUtils.toInt(jo.opt("firmware"));
		device.vendorFirmwareVersion = UiUtils.toInt(jo.opt("vendorFirmware"));
		device.unitId = jo.optInt("unitID");
		device.vendorId = (byte) jo.optInt("vendorID");
		device.flags = jo.optInt("flags");
		device.protocolVersion = jo.optInt("protocolVersion");
		device.connectionState = ConnectionState.fromIndex(jo.optInt("state"));

		device.averageRssi = jo.optInt("rssi");
		device.updateState = jo.optInt("updateState");
		device.fixture = connector.getDomain().getOrLoadFixture(type);
		String networkId = jo.optString("networkUUID", null);

		if(networkId != null)
			device.networkId = UiUtils.parseLong(networkId, 16);

		device.network = connector.getDomain().findOrCreateNetwork(networkId, false);

		if(device.network != null)
			device.unit = device.network.findUnitById(device.unitId);

		return device;
	}

	/**
	 * Rejects the request through the callback with false unless a network with manager key and
	 * UUID exists, a visitor key exists for non-gateway devices, and unitId is not positive,
	 * meaning the device is not already paired. The pair operation gets a 15000 ms timeout and is
	 * exclusive only for gateway-only devices.
	 */
	private void pairToNetwork(Unit networkDevice, Cell cell, Network2 network, boolean extended, ResultListener callback)
	{
		if(network == null || (!isGatewayOnly() && network.getVisitorKey() == null) || network.getManagerKey() == null || network.getUuidValue() == null || unitId > 0)
		{
			CasaLog.info("pairToNetwork called with unassigned network");
			if(callback != null)
				callback.onResult(false);
			return;
		}

		DeviceAction operation = new PairOperation(this, this, networkDevice, network, extended, cell);
		operation.callback = callback;
		operation.timestamp = 15000;
		operation.connected = isGatewayOnly();
		dispatchAction(operation);

		CasaLog.info(this + " dispatch pair action " + operation);
	}

	/**
	 * Returns the first queued exclusive action in insertion order; this may be the action
	 * currently running, which is how dispatchAction knows to park a second one.
	 */
	private DeviceAction findExclusiveAction()
	{
		LinkedList<DeviceAction> queue;
		synchronized(actionQueue)
		{
			queue = new LinkedList<DeviceAction>(actionQueue);
		}

		for(DeviceAction action : queue)
			if(action.connected)
				return action;

		return null;
	}

	/**
	 * The queue is emptied under the lock, but onComplete runs outside it so a callback that
	 * dispatches a new action cannot deadlock. Each unfinished action is marked applied and
	 * completed first so later events or timeouts do not finish it twice.
	 */
	private void cancelAllActions()
	{
		LinkedList<DeviceAction> queue;
		synchronized(actionQueue)
		{
			queue = new LinkedList<DeviceAction>(actionQueue);
			actionQueue.clear();
		}

		for(DeviceAction action : queue)
		{
			if(!action.completed)
			{
				action.applied = true;
				action.completed = true;
				action.onComplete(action);
			}
		}
	}

	@Override
	public Network2 getNetworkInfo()
	{
		return network;
	}

	@Override
	public boolean isBusy()
	{
		// Busy means a BluetoothDevice is attached, independent of the GATT connection state.
		return device != null;
	}

	@Override
	public boolean isConnected()
	{
		return true;
	}

	@Override
	public int getStatus()
	{
		// Returns rssiThreshold, the value stored by setRssiThreshold.
		return rssiThreshold;
	}

	@Override
	public boolean isEnabled()
	{
		// Uses the averaged signal value from getFirmwareVersion: -50 gives true, -70 gives false,
		// and 0, the value before any sample, gives false.
		int value = getFirmwareVersion();

		return -65 <= value && value < 0;
	}

	@Override
	public boolean isAuthenticated()
	{
		// True only when a stored vendor firmware version exists and the fixture reports a higher
		// one, e.g. stored 3 and fixture 4.
		return vendorFirmwareVersion > 0 && fixture != null && fixture.getVendorFirmware() > vendorFirmwareVersion;
	}

	@Override
	public boolean isSupported()
	{
		return !blocked;
	}

	@Override
	public boolean isRemote()
	{
		// Any protocol below the fallback value answers true before the fixture is consulted.
		if(protocolVersion < FirmwareProtocol.fallback.getValue())
			return true;

		// getErrorCount returns firmwareVersion; a non-positive value or a missing fixture gives
		// false.
		int status = getErrorCount();

		if(fixture == null || status <= 0)
			return false;

		return fixture.getMaxLuxFromCasa() > status && getFirmwareVersion() < 0;
	}

	@Override
	public FirmwareGrade getCompatibility()
	{
		// Extracts the grade bits from flags by mask and offset and maps them through
		// FirmwareGrade.fromIndex.
		return FirmwareGrade.fromIndex((flags & DeviceFlag.DeviceFlagExtended.getValue()) >> DeviceFlag.DeviceFlagExtendedOffset.getValue());
	}

	@Override
	public int getRssi()
	{
		// Returns vendorFirmwareVersion.
		return vendorFirmwareVersion;
	}

	@Override
	public boolean isOnline()
	{
		// Branches on the static fallback protocol: for versions 4 and 5 a device and network both
		// at or above ProtocolVersion2 give false, for version 3 both must equal it; a missing
		// network counts as version 0.
		switch(FirmwareProtocol.fallback)
		{
			case ProtocolVersion4:
			case ProtocolVersion5:
				if(protocolVersion >= FirmwareProtocol.ProtocolVersion2.getValue())
				{
					if((network != null ? network.getProtocolVersion() : 0) >= FirmwareProtocol.ProtocolVersion2.getValue())
						return false;
				}

				break;
			case ProtocolVersion3:
				if(protocolVersion == FirmwareProtocol.ProtocolVersion2.getValue())
				{
					if((network != null ? network.getProtocolVersion() : 0) == FirmwareProtocol.ProtocolVersion2.getValue())
						return false;
				}
		}

		// Independently of the switch, a device at or above the fallback protocol is reported as
		// not online.
		if(protocolVersion >= FirmwareProtocol.fallback.getValue())
			return false;

		return true;
	}

	@Override
	public int getUnitCount()
	{
		// Returns unitId, which dispatchAction compares between devices to find the same unit.
		return unitId;
	}

	@Override
	public float getSignalQuality()
	{
		// Maps the averaged signal linearly from -100 to -40 onto 0 to 1; e.g. -70 gives (-70 +
		// 100) / 60 = 0.5. Zero means no samples yet and gives 0.
		int value = getFirmwareVersion();

		if(value == 0)
			return 0;
		else if(value > -40)
			return 1.0f;
		else if(value < -100)
			return 0;

		return (value + 100.0f) / 60;
	}

	/**
	 * Writes mostly the same keys fromJson reads, so a saved object can be restored; networkId is
	 * padded to 12 hex digits and flags are cut to their low 16 bits. A JSONException is logged
	 * and the partly filled object is still returned.
	 */
	public JSONObject buildDiagnostics()
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			if(address != null)
				jsonObject.put("address", address.toHex());
			if(device != null)
				jsonObject.put("peripheral", device + " " + device.getName());
			if(deviceName != null)
				jsonObject.put("name", deviceName);
			jsonObject.put("firmware", firmwareVersion);
			jsonObject.put("vendorFirmware", vendorFirmwareVersion);
			jsonObject.put("networkUUID", String.format("%012x", networkId));
			if(network != null)
				jsonObject.put("network", "assigned");
			if(unit != null)
				jsonObject.put("unit", "assigned");
			if(fixture != null)
			{
				jsonObject.put("fixtureStatus", fixture.getStatus().ordinal());
				jsonObject.put("type", fixture.getId());
			}

			jsonObject.put("unitID", unitId);
			jsonObject.put("vendorID", vendorId);
			jsonObject.put("flags", flags & 0xffff);
			jsonObject.put("protocolVersion", protocolVersion);
			jsonObject.put("state", connectionState.ordinal());
			jsonObject.put("rssi", getFirmwareVersion());
			jsonObject.put("updateState", updateState);
		}
		catch(JSONException e)
		{
			CasaLog.error(this + " buildDiagnostics " + e, e);
		}

		return jsonObject;
	}

	int getFlags()
	{
		return flags;
	}

	public void refreshSession()
	{
		// Without a session there is nothing to flush; a gateway-only device also waits until it
		// has an auth key.
		if(session == null)
			return;

		if(isGatewayOnly() && getAuthKey() == null)
			return;

		session.scheduleFlush();
	}

	public BluetoothGateway getSession()
	{
		return session;
	}

	public BluetoothGatt getGatt()
	{
		return gatt;
	}

	public boolean isReady()
	{
		return ready;
	}

	/**
	 * First action for a fresh connection; subclasses can override it.
	 */
	protected DeviceAction createInitialAction()
	{
		return new EnableStateNotifyOperation(this, this);
	}

	protected boolean isExtendedPairing()
	{
		return false;
	}

	public boolean isGatewayOnly()
	{
		return false;
	}

	public boolean hasSession()
	{
		return session != null;
	}

	/**
	 * Base devices have no key, which makes processQueue hold authenticated actions on
	 * gateway-only subclasses until one is provided.
	 */
	protected byte[] getAuthKey()
	{
		return null;
	}

	long getLastPacketTime()
	{
		return lastPacketTime;
	}

	long getDisconnectTime()
	{
		return disconnectTime;
	}

	/**
	 * Ignored devices sort after others. Within one network, paired devices (isIdle) sort after
	 * unpaired ones, then by address with a null address first. Across networks the paired rule
	 * applies first, then two loaded networks compare by name, a loaded network sorts before an
	 * unloaded one, and otherwise the UUID strings compare with "" standing for a missing value.
	 */
	@Override
	public int compareTo(GatewayInfo device)
	{
		boolean isIgnored = connector.getDomain().isIgnored(this);
		boolean isOtherIgnored = connector.getDomain().isIgnored(device);

		if(isIgnored != isOtherIgnored)
			return isIgnored ? 1 : -1;
		Network2 otherNetwork = device.getNetworkInfo();
		MacAddress mac2 = device.getGatewayModel();

		if(network == otherNetwork)
		{
			if(isIdle() != device.isIdle())
				return isIdle() ? 1 : -1;
			if(address == mac2 || (address != null && address.equals(mac2)))
				return 0;

			if(address == null)
				return -1;
			return address.compareTo(mac2);
		}
		else
		{
			if(isIdle() != device.isIdle())
				return isIdle() ? 1 : -1;

			if(network != null && network.isLoaded() && otherNetwork != null && otherNetwork.isLoaded())
			{
				String name1 = network.name() != null ? network.name() : "";
				String name2 = otherNetwork.name() != null ? otherNetwork.name() : "";
				return name1.compareTo(name2);
			}
			else if(network != null && otherNetwork != null && network.isLoaded() != otherNetwork.isLoaded())
				return network.isLoaded() ? -1 : 1;
			else
			{
				String id1 = (network != null && network.getUuidValue() != null) ? network.getUuidValue() : "";
				String id2 = (otherNetwork != null && otherNetwork.getUuidValue() != null) ? otherNetwork.getUuidValue() : "";
				return id1.compareTo(id2);
			}
		}
	}

	/**
	 * Returns null until onServicesDiscovered has stored the service; with alternate UUIDs the
	 * requested UUID is mapped before comparison.
	 */
	public BluetoothGattCharacteristic findCharacteristic(UUID uuid)
	{
		if(service == null)
			return null;
		if(altUuids)
			uuid = BluetoothConnector.mapServiceUuid(uuid);
		List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
		if(characteristics != null)
			for(BluetoothGattCharacteristic characteristic : characteristics)
			{
				if(characteristic != null && UiUtils.equalsUuid(characteristic.getUuid(), uuid))
					return characteristic;
			}

		return null;
	}

	/**
	 * nRF52 devices need an update when their grade differs from the network's, and are refused on
	 * an extended network without a master key unless prototypes are allowed; other CPUs are
	 * refused on any non-regular grade and need an update for a mode other than 2M when they lack
	 * network-mode support.
	 */
	@Override
	public CompatibilityStatus checkCompatibility(Network2 network)
	{
		if(getCpuType() == CpuType.CPU_nRF52)
		{
			if(getCompatibility() != network.getGrade())
				return CompatibilityStatus.CompatibilityNeedsUpdate;
			if(network.getGrade() == FirmwareGrade.FirmwareGradeExtended && !isScanning() && !network.isPrototypesAllowed())
				return CompatibilityStatus.CompatibilityNo;
		}
		else
		{
			if(network.getGrade() != FirmwareGrade.FirmwareGradeRegular)
				return CompatibilityStatus.CompatibilityNo;
			if(network.getMode() != NetworkMode.NetworkMode2M && !supportsNetworkMode())
				return CompatibilityStatus.CompatibilityNeedsUpdate;
		}

		return CompatibilityStatus.CompatibilityOK;
	}

	public void setSignature(byte signature)
	{
		this.signature = signature;
	}

	/**
	 * Posts message 2 carrying this device to the connector's Handler after delay milliseconds;
	 * without a Handler the queue is processed synchronously on the calling thread, ignoring the
	 * delay.
	 */
	public void scheduleDispatch(int delay)
	{
		Handler handler = connector.getHandler();
		if(handler != null)
			handler.sendMessageDelayed(handler.obtainMessage(2, this), delay);
		else
			processQueue();
	}

	/**
	 * Hook for subclasses that encrypt outgoing packets; the base device leaves the writer
	 * untouched.
	 */
	protected void encryptPacket(ByteWriter writer, int counter)
	{
	}

	public void blink(int duration, ResultListener callback)
	{
		CasaLog.info(this + " blink duration=" + duration);
		DeviceAction action = new BlinkOperation(this, this, duration);
		action.callback = callback;
		action.timestamp = 15000;
		dispatchAction(action);
	}

	public void setLastPacketTime(long lastPacketTime)
	{
		this.lastPacketTime = lastPacketTime;
	}

	/**
	 * Clearing the peripheral also disconnects; assigning the same one again does nothing.
	 */
	public void setDevice(BluetoothDevice device)
	{
		if(device != this.device)
		{
			this.device = device;

			if(this.device == null)
				this.disconnect();
		}
	}

	/**
	 * Counters restart here, so sequence and notify IDs begin again at 1 on every connection.
	 */
	protected void handleConnectionOpened(BluetoothGatt gatt)
	{
		connectionState = ConnectionState.ConnectionOpened;
		CasaLog.info("connection opened on " + gatt.getDevice().getAddress());

		timestamps[4] = System.currentTimeMillis();
		sequence = 0;
		notifyCount = 0;
		writeCount = 0;
		readCount = 0;
		hasError = false;

		if(session != null)
			session.enterConnectedState();
	}

	void clearCrashReport(ResultListener callback)
	{
		CasaLog.info(this + " clear crash report");

		DeviceAction operation = new AttributeWriteStep(this, this);
		operation.callback = callback;
		operation.timestamp = 15000;
		dispatchAction(operation);
	}

	/**
	 * Synchronized on the device so wait can be called on it. The action is queued already marked
	 * applied, so processQueue never starts it again. When the packet is written, channel 2 for
	 * gateway-only devices and 1 otherwise, the calling thread blocks for up to 3000 ms or until
	 * this object is notified; any exception is only logged.
	 */
	public synchronized void writeSignedData(AuthenticatedPacket packet, BluetoothGattCharacteristic characteristic)
	{
		DeviceAction action = new SignedWriteOperation(this, this, packet);
		action.applied = true;
		action.characteristic = characteristic;

		synchronized(actionQueue)
		{
			actionQueue.add(action);
		}

		if(!packet.writeTo(characteristic, isGatewayOnly() ? 2 : 1, nextSequence()))
		{
			CasaLog.info("writeSignedData failed");
		}
		else
		{
			CasaLog.info("writeSignedData wait");
			try
			{
				if(action.device == this)
					action.device.wait(3000);
			}
			catch(Throwable e)
			{
				CasaLog.error("sendState " + e, e);
			}
		}
	}

	public void sendCommand(UnpairListener callback)
	{
		DeviceAction operation = new FlickUnpairOperation(this, this, callback);
		operation.timestamp = 15000;
		dispatchAction(operation);
	}

	public void setConnectionState(ConnectionState connectionState)
	{
		this.connectionState = connectionState;
	}

	/**
	 * Exclusive: while another exclusive action is queued, dispatchAction parks this one until
	 * that finishes.
	 */
	void sendDataRequest(DataCallback callback)
	{
		DeviceAction operation = new ReadWriteRequest(this, this, callback);
		operation.timestamp = 15000;
		operation.connected = true;
		dispatchAction(operation);
	}

	/**
	 * Redirection needs no own session, an action without noRedirect, a known network, a gateway
	 * device whose connection is opened with the same positive unit ID, and that gateway
	 * authenticated when it is gateway-only. The redirected action keeps its device field pointing
	 * at the other device.
	 */
	public void dispatchAction(DeviceAction action)
	{
		if(!hasSession() && !action.noRedirect && network != null)
		{
			BluetoothGateway bluetoothGateway = network.getGatewayManager().getBluetoothGateway();
			BluetoothGatewayDevice other = bluetoothGateway != null ? bluetoothGateway.getDevice() : null;

			if(other != null && other.getConnectionState() == ConnectionState.ConnectionOpened)
				if(other.getUnitCount() == getUnitCount() && getUnitCount() > 0)
					if(!other.isGatewayOnly() || bluetoothGateway.getGatewayState() == GatewayState.GatewayStateAuthenticated)
					{
						CasaLog.info(this + " redirect action to bluetoothGateway device " + other);
						action.device = other;
						other.dispatchAction(action);
						return;
					}
		}

		// A second exclusive action is parked with applied set, so processQueue skips it and no
		// timer runs yet. When finishAction re-dispatches it, applied is already true, so it
		// passes this check and is queued normally.
		if(action.connected && findExclusiveAction() != null && !action.applied)
		{
			action.applied = true;
			synchronized(actionQueue)
			{
				actionQueue.add(action);
			}

			CasaLog.info(this + " exclusive queud " + action);
			return;
		}

		// The timeout is armed only when the action is really queued to run, counting from this
		// moment.
		action.applied = false;

		if(action.timestamp > 0 && connector.getHandler() != null)
			connector.getHandler().postDelayed(new TimeoutRunnable(this, action), action.timestamp);

		synchronized(actionQueue)
		{
			actionQueue.add(action);
		}

		scheduleDispatch(0);
	}

	/**
	 * Stopping the timer before removal keeps the TimeoutRunnable from acting on an action already
	 * finished. Finishing an exclusive action releases the next parked exclusive one through
	 * dispatchAction.
	 */
	public void finishAction(DeviceAction action, boolean schedule)
	{
		action.applied = true;
		action.completed = true;
		action.stopTimer();
		synchronized(actionQueue)
		{
			actionQueue.remove(action);
		}

		if(action.connected)
		{
			action = findExclusiveAction();

			if(action != null)
			{
				synchronized(actionQueue)
				{
					actionQueue.remove(action);
				}
				dispatchAction(action);
			}
		}

		if(schedule)
			scheduleDispatch(0);
	}

	/**
	 * All matching actions are marked completed in one pass over a snapshot, then finished without
	 * scheduling each, and the queue is scheduled once at the end; with no match nothing is
	 * scheduled.
	 */
	protected void dispatchEvent(DeviceEvent event)
	{
		LinkedList<DeviceAction> queue = new LinkedList<DeviceAction>();
		LinkedList<DeviceAction> aQueue;

		synchronized(actionQueue)
		{
			aQueue = new LinkedList<DeviceAction>(actionQueue);
		}

		for(DeviceAction action : aQueue)
			if(action.matches(action, event))
			{
				action.completed = true;
				queue.add(action);
			}

		if(queue.size() > 0)
		{
			for(DeviceAction action : queue)
				finishAction(action, false);

			scheduleDispatch(0);
		}
	}

	/**
	 * The byte callback is wrapped in a ResultCallback tied to the action; the read is exclusive
	 * with a 15000 ms timeout.
	 */
	void startProcedure(final BytesCallback callback)
	{
		final DeviceAction action = new ReadStateOperation(this, this);
		action.callback = new ResultCallback(this, action, callback);
		action.timestamp = 15000;
		action.connected = true;
		dispatchAction(action);
	}

	public void setSession(BluetoothGateway bluetoothGateway)
	{
		session = bluetoothGateway;
	}

	/**
	 * The first fixture is stored silently; replacing it with a different non-null fixture signals
	 * fixtureWasLoaded, while replacing it with null signals nothing.
	 */
	public void setFixture(Fixture fixture)
	{
		if(this.fixture == null)
			this.fixture = fixture;
		else if(this.fixture != fixture)
		{
			this.fixture = fixture;

			if(fixture != null)
				domain.dispatchSignal(EventType.fixtureWasLoaded, fixture);
		}
	}

	public void pairNetwork(Network2 network, Cell cell, boolean extended, ResultListener callback)
	{
		pairToNetwork(null, cell, network, extended, callback);
	}

	/**
	 * A change is announced as deviceFound on the network only when the network is known.
	 */
	public void setUnit(Unit unit)
	{
		if(unit != this.unit)
		{
			this.unit = unit;

			if(network != null)
				network.dispatchSignal(EventType.deviceFound, this);
		}
	}

	/**
	 * The network is taken from the unit's owner, so unit must be non-null.
	 */
	public void pairUnit(Unit unit, boolean extended, ResultListener callback)
	{
		pairToNetwork(unit, null, unit.getOwner(), extended, callback);
	}

	public void setAddress(MacAddress address)
	{
		this.address = address;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	void setAltUuids(boolean altUuids)
	{
		this.altUuids = altUuids;
	}

	/**
	 * @return true if the connection timed out and the device was dropped
	 */
	public boolean reconnectIfNeeded()
	{
		// Without a peripheral there is nothing to drop.
		if(device == null)
			return false;
		long now = System.currentTimeMillis();
		long currentTimeout = now - getLastPacketTime();
		// timedOut becomes true after 8000 * 7 = 56000 ms without a packet.
		timedOut = currentTimeout >= 8000 * 7;

		// And binds tighter than or here: the device is kept when it is opened without a session,
		// or when the last packet is under 60000 ms old. Example: opened with a session and the
		// last packet 70000 ms ago gives a drop.
		if(connectionState == ConnectionState.ConnectionOpened && !hasSession() || currentTimeout < 60000)
		{
			// While kept, a connect attempt still pending after 15000 ms is aborted.
			if(connectionState == ConnectionState.ConnectionConnecting && now - getConnectTime() >= 15000)
			{
				disconnect();
			}

			return false;
		}
		else
		{
			// Clearing the peripheral disconnects, then every queued action completes through its
			// callback.
			setDevice(null);
			cancelAllActions();
			return true;
		}
	}

	protected boolean verifyResponse(DeviceKey key, byte[] commandLine, byte[] response)
	{
		return false;
	}

	protected boolean handleRaw(DataReader reader, int opcode)
	{
		return false;
	}

	protected boolean matchUuid(UUID uuid, UUID uuid2)
	{
		// With alternate UUIDs only the second argument is mapped before comparison.
		return uuid.equals(altUuids ? BluetoothConnector.mapServiceUuid(uuid2) : uuid2);
	}

	protected byte[] transformData(byte[] data)
	{
		return data;
	}

	/**
	 * Prints the gap between each pair of neighbouring slots, labelled by the earlier stage. When
	 * the next slot is zero the total up to the current slot is logged as an error for that stage
	 * with a session, or as nogw without one, and printing stops. Example: slots 0 to 4 set and 5
	 * empty stop after the opened gap with total timestamps[4] - timestamps[0].
	 */
	public void logConnectionTimes()
	{
		if(!CasaLog.enabled)
			return;
		if(timestamps[0] <= 0)
			return;
		String[] names = new String[] { "connect", "connchange", "services", "opened", "descriptor", "version", "time", "state" };
		int i = 0;
		while(i < timestamps.length)
		{
			if(i > 0)
			{
				CasaLog.info("connection time " + names[i-1] + ": " + (timestamps[i] - timestamps[i -1]));
				if(i + 1 < timestamps.length && timestamps[i+1] == 0)
				{
					CasaLog.info("connection time " + (hasSession() ? "error " + names[i-1] : "nogw") + " total: " + (timestamps[i] - timestamps[0]));
					break;
				}
				if(i == timestamps.length-1)
					CasaLog.info("connection time total: " + (timestamps[i] - timestamps[0]));
			}
			i++;
		}

		// Clearing all slots makes the next call return early until startConnecting sets slot 0
		// again.
		i = 0;
		while(i < timestamps.length)
		{
			timestamps[i] = 0;
			i++;
		}
	}

	public void setVendorId(byte vendorId)
	{
		this.vendorId = vendorId;
	}

	public void setRssiThreshold(int rssiThreshold)
	{
		this.rssiThreshold = rssiThreshold;
	}

	public void setNetworkId(long networkId)
	{
		this.networkId = networkId;
	}

	public void sendReset(ResultListener callback)
	{
		DeviceAction operation = new ConfigRetrieval(this, this);
		operation.callback = callback;
		operation.timestamp = 15000;
		operation.connected = true;
		dispatchAction(operation);
	}

	public void setNetwork(Network2 network)
	{
		this.network = network;
	}

	public void setReady(boolean ready)
	{
		this.ready = ready;
	}

	protected void receiveData(byte[] data) throws IOException
	{
		if(hasSession())
		{
			DataReader reader = new DataReader(data);
			session.onDataReceived(reader);
		}
	}

	boolean isProtocolNew()
	{
		return protocolVersion > FirmwareProtocol.getCurrentValue();
	}

	public int getMtu()
	{
		// Falls back to 158 for gateway-only devices and 23 otherwise when no MTU has been stored.
		return mtu > 0 ? mtu : (isGatewayOnly() ? 158 : 23);
	}

	public void setFirmwareVersion(int firmwareVersion)
	{
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Unit change events are suppressed before the operation starts, and the operation only runs
	 * on gateway-only devices once they hold an auth key.
	 */
	public void sendFirmwareQuery(ResultListener callback)
	{
		DeviceAction operation = new UnpairOperation(this, this);
		operation.callback = new ClearDeviceCallback(this, unit, callback);
		operation.timestamp = 15000;
		if(unit != null)
			unit.setSuppressChanges(true);
		operation.authRequired = true;
		dispatchAction(operation);
	}

	/**
	 * Stores the inverse of the argument, so isSupported returns b.
	 */
	public void setBlocked(boolean b)
	{
		blocked = !b;
	}

	public byte[] getLastData()
	{
		return lastData;
	}

	public long getNetworkId()
	{
		return networkId;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * noRedirect keeps this operation on this device even when another device of the same unit has
	 * an open session.
	 */
	public void sendUpdate(ResultListener callback)
	{
		DeviceAction operation = new WriteRequest(this, this);
		operation.callback = new ChainedCallback(this, unit, callback);
		operation.timestamp = 15000;

		if(unit != null)
			unit.setSuppressChanges(true);

		operation.noRedirect = true;
		dispatchAction(operation);
	}

	public void setReportPending(boolean reportPending)
	{
		this.reportPending = reportPending;
	}

	public boolean usesAltUuids()
	{
		return altUuids;
	}

	/**
	 * Pre-increment, so the first ID after a reset is 1.
	 */
	public int nextNotifyId()
	{
		return ++notifyCount;
	}

	public void setProtocolVersion(int protocolVersion)
	{
		this.protocolVersion = protocolVersion;
	}

	public boolean isDisconnected()
	{
		// True only when a peripheral is attached but the GATT connection is closed.
		return device != null && connectionState == ConnectionState.ConnectionClosed;
	}

	int nextSequence()
	{
		return ++sequence;
	}

	@Override
	public boolean equals(Object object)
	{
		// Two devices are equal when both have the same address; with a null address only identity
		// counts.
		if(object == this)
			return true;
		if(address != null && object instanceof BluetoothGatewayDevice)
		{
			BluetoothGatewayDevice device = (BluetoothGatewayDevice) object;

			return device.getGatewayModel() != null && address.equals(device.getGatewayModel());
		}
		return super.equals(object);
	}

	public void setUnitId(int unitId)
	{
		this.unitId = unitId;

		// Once the device has a positive unit ID it is removed from the domain's ignored list.
		if(isIdle())
			domain.removeIgnoredUnit(this);
	}

	public byte[] getResponseData()
	{
		return responseData;
	}

	protected synchronized void onReset()
	{
	}

	public ConnectionState getConnectionState()
	{
		return connectionState;
	}

	public void setUpdateState(int updateState)
	{
		this.updateState = updateState;
	}

	void startConnecting()
	{
		responseData = null;
		// The same clock value goes into slot 0 and connectTime, so reconnectIfNeeded and
		// logConnectionTimes measure from one start.
		timestamps[0] = connectTime = System.currentTimeMillis();
		connectionState = ConnectionState.ConnectionConnecting;

		if(session != null)
			session.enterConnecting();
	}

	public long getConnectTime()
	{
		return connectTime;
	}

	void setVendorFirmwareVersion(int vendorFirmwareVersion)
	{
		this.vendorFirmwareVersion = vendorFirmwareVersion;
	}

	/**
	 * Only an opened connection records disconnectTime; the session is moved to idle even when the
	 * state was already closed.
	 */
	protected void resetConnection()
	{
		if(connectionState != ConnectionState.ConnectionClosed)
		{
			mtu = 23;

			if(connectionState == ConnectionState.ConnectionOpened)
				disconnectTime = System.currentTimeMillis();
			connectionState = ConnectionState.ConnectionClosed;
			service = null;
			logConnectionTimes();
			responseData = null;
		}

		if(session != null)
			session.enterIdle();
	}

	public BluetoothConnector getConnector()
	{
		return connector;
	}

	public void recordRssi(int rssi)
	{
		// Zero or positive readings are discarded. Example: samples -60, -70, -80 give -210 / 3 =
		// -70; from the eighth sample on, the oldest slot is overwritten and the average covers 7
		// samples, with integer division truncating toward zero.
		if(rssi >= 0)
			return;

		// rolling average over the last 7 samples
		rssiSamples[(sampleCount++) % 7] = rssi;
		int count = sampleCount >= 7 ? 7 : sampleCount;
		int sum = 0;
		for(int i = 0; i < count; i++)
			sum += rssiSamples[i];
		averageRssi = sum / count;
	}

	public int getProtocolVersion()
	{
		return protocolVersion;
	}

	public void closeGatt()
	{
		// Locked on the device because onConnectionStateChange swaps the gatt field under the same
		// monitor.
		synchronized(this)
		{
			connector.closeGatt(gatt, this);
			gatt = null;
		}

		resetConnection();
	}

	public void processQueue()
	{
		// With actions pending on a link that is not opened, a connect is started and nothing runs
		// until the next pass.
		if(connectionState != ConnectionState.ConnectionOpened && actionQueue.size() > 0)
		{
			connector.connect(this);
			return;
		}
		LinkedList<DeviceAction> queue;
		synchronized(actionQueue)
		{
			queue = new LinkedList<DeviceAction>(actionQueue);
		}
		// Each unapplied action starts once. Non-gateway devices run every action; gateway-only
		// devices run the action they await, or any action once its device has an auth key and
		// either needs no authentication or is in extended pairing.
		for(DeviceAction action : queue)
			if(!action.applied && (!isGatewayOnly() || action == action.device.getAwaitingAction() || (action.device.getAuthKey() != null && (!action.authRequired || action.device.isExtendedPairing()))))
			{
				action.applied = true;
				action.onRequest(action);
			}

		if(hasSession())
			refreshSession();
	}

	public void disconnect()
	{
		if(session != null)
			session.disconnect();
		else
			closeGatt();
	}

	public void clearState()
	{
		lastPacketTime = 0;
		device = null;
		service = null;
		connectionState = ConnectionState.ConnectionClosed;
	}

	/**
	 * Devices owned by a session are left to it.
	 */
	public void reconnect()
	{
		if(hasSession())
			return;
		closeGatt();
	}

	public AccessRole getDenialReason()
	{
		return AccessRole.RoleDenied;
	}

	@Override
	public boolean isPaired()
	{
		return unitId > 0;
	}

	protected DeviceAction getAwaitingAction()
	{
		return null;
	}

	@Override
	public boolean isScanning()
	{
		// Tests the master key flag bit.
		return (flags & DeviceFlag.DeviceFlagHasMasterKey.getValue()) != 0;
	}

	public void requestStatus()
	{
		if(hasSession() && !isGatewayOnly())
			getSession().sendVersion();
	}

	public void onIdle()
	{
	}

	@Override
	public String name()
	{
		return deviceName;
	}

	@Override
	public BluetoothDevice getBluetoothDevice()
	{
		return device;
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		DeviceEvent event = new DeviceEvent(BluetoothEvent.Event_didChangedValueForCharacteristic);
		event.characteristic = characteristic;
		// Status is 0 because a change notification carries none.
		event.status = 0;
		dispatchEvent(event);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		DeviceEvent event = new DeviceEvent(BluetoothEvent.Event_didUpdateValueForCharacteristic);
		event.characteristic = characteristic;
		event.status = status;
		dispatchEvent(event);

		if(status != 0)
		{
			hasError = true;
			CasaLog.info("onCharacteristicRead " + gatt.getDevice().getAddress() + " status=" + status);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		DeviceEvent event = new DeviceEvent(BluetoothEvent.Event_didWriteValueForCharacteristic);
		event.characteristic = characteristic;
		event.status = status;
		dispatchEvent(event);

		if(status != 0)
		{
			hasError = true;
			CasaLog.info("onCharacteristicWrite " + gatt.getDevice().getAddress() + " status=" + status);
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		CasaLog.info("onConnectionStateChange status=" + status + " newState=" + newState + " address=" + ((gatt != null) ? gatt.getDevice().getAddress() : "null") + " gatt=" + gatt);

		// Slot 2 records this callback before any early return.
		timestamps[2] = System.currentTimeMillis();

		super.onConnectionStateChange(gatt, status, newState);

		if(gatt == null)
			return;

		// Status 257 finishes the running activity and leaves the device state untouched.
		if(status == 257)
		{
			if(!domain.getCasa().isFinishing())
				domain.getCasa().finish();
			return;
		}
		else if(newState == 2 && status == 133)
		{
			if(hasError) // error already seen once, reconnect on a separate thread
			{
				Thread thread = new Thread(new ReconnectTask(this, gatt));
				thread.start();
				return;
			}
			else
			{
				hasError = true;
			}
		}

		boolean retry;

		// Only one BluetoothGatt is kept: a different one replaces the stored one after that one
		// is closed without an owner.
		synchronized(this)
		{
			if(this.gatt == null)
			{
				CasaLog.info("should not happen, m_gatt null");
				this.gatt = gatt;
			}
			else if(this.gatt != gatt)
			{
				CasaLog.info("disconnect m_gatt" + this.gatt + ", new gatt " + gatt);
				connector.closeGatt(this.gatt, null);
				this.gatt = gatt;
			}

			// Service discovery runs on a new thread from ServiceRunnable; every other state or
			// status is treated as a failure to retry.
			if(newState == 2 && status == 0)
			{
				retry = false;
				Thread thread = new Thread(new ServiceRunnable(this));
				thread.start();
			}
			else
				retry = true;
		}

		if(retry)
		{
			// Read before disconnect, which resets the connection state.
			boolean reconnect = connectionState == ConnectionState.ConnectionConnecting;

			disconnect();

			// Without a session, the queue is retried after 1000 ms when the callback reported
			// newState 2 or a connect was in progress.
			if(!hasSession() && (newState == 2 || reconnect))
				scheduleDispatch(1000);
		}
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	{
		if(status != 0)
		{
			hasError = true;
			CasaLog.info("onDescriptorRead " + gatt.getDevice().getAddress() + " status=" + status);
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	{
		// Slot 5 records the descriptor write whether it succeeded or failed.
		timestamps[5] = System.currentTimeMillis();

		if(status != 0)
		{
			CasaLog.info("onDescriptorWrite " + gatt.getDevice().getAddress() + " descriptor=" + descriptor.getUuid() + " status=" + status + " time=" + (timestamps[4] - timestamps[0]));
			hasError = true;
		}

		// The event carries the descriptor, not a characteristic, so actions waiting for
		// notification setup can match it.
		DeviceEvent event = new DeviceEvent(BluetoothEvent.Event_didUpdateNotificationStateForCharacteristic);
		event.characteristic = null;
		event.descriptor = descriptor;
		event.status = status;
		dispatchEvent(event);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
	{
		if(status != 0)
		{
			hasError = true;
			CasaLog.info("onReadRemoteRssi " + gatt.getDevice().getAddress() + " status=" + status);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status)
	{
		super.onServicesDiscovered(gatt, status);

		// Each service matching the service UUID is stored; with several matches the last one
		// wins.
		if(status == 0)
			for(BluetoothGattService service : gatt.getServices())
			{
				CasaLog.info("service " + service.getUuid());
				if(matchUuid(service.getUuid(), BluetoothConnector.serviceUuid))
				{
					CasaLog.info("veldenia found");
					this.service = service;

					for(BluetoothGattCharacteristic characteristic : this.service.getCharacteristics())
						CasaLog.info("chr " + characteristic.getUuid());
					// Alternate-UUID and gateway-only devices read characteristic Ca52, others
					// Ca51.
					UUID uuid = BluetoothConnector.uuidCa51;
					if(altUuids || isGatewayOnly())
						uuid = BluetoothConnector.uuidCa52;
					BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
					if(characteristic != null)
					{
						// This reassignment only changes the UUID written to the log.
						if(altUuids)
							uuid = BluetoothConnector.descriptorUuid;
						CasaLog.info("found " + uuid);
						gatt.readCharacteristic(characteristic);
						timestamps[3] = System.currentTimeMillis();
					}
					else
					{
						// Without the characteristic the connection is treated as opened at once.
						handleConnectionOpened(gatt);
					}
				}
			}
		else
		{
			// Failed discovery disconnects and retries the queue after 1000 ms.
			hasError = true;
			CasaLog.info("onServicesDiscovered failed " + status);
			disconnect();
			scheduleDispatch(1000);
		}
	}

	@Override
	public int getPriority()
	{
		return updateState;
	}

	public boolean supportsBlinking()
	{
		// Either a protocol with blinking or a firmware version of at least 5642 is enough.
		return protocolVersion >= FirmwareProtocol.ProtocolVersionWithBlinking.getValue() || firmwareVersion >= 5642;
	}

	@Override
	public Unit getNetwork()
	{
		return unit;
	}

	public boolean supportsNetworkMode()
	{
		return protocolVersion >= FirmwareProtocol.ProtocolVersionWithNetworkMode.getValue();
	}

	@Override
	public int getFirmwareVersion()
	{
		// Returns averageRssi, the rolling average from recordRssi.
		return averageRssi;
	}

	public boolean supportsTimeSync()
	{
		return protocolVersion >= FirmwareProtocol.ProtocolVersionWithTimeSync.getValue();
	}

	@Override
	public boolean isConfigured()
	{
		// Tests the extended-upgrade-ready flag bit.
		return(flags & DeviceFlag.DeviceFlagExtendedUpgradeReady.getValue()) != 0;
	}

	public byte getSignature()
	{
		return signature;
	}

	@Override
	public Fixture getScene()
	{
		return fixture;
	}

	public boolean isReportPending()
	{
		return reportPending;
	}

	@Override
	public String toString()
	{
		// The fixture ID and status fall back to 0 when no fixture is set; rssi shows the rolling
		// average.
		return String.format(Locale.US, "BtDevice(addr=%s, id=%d, network=%x, type=%d, conn=%s,  peri=%s, gatt=%s, fixture=%s, fixtureStatus=%s, rssi=%d, conformant=%s, cpu=%s, protocol=%d, flags=%x, mtu=%d)", address, unitId, networkId, fixture != null ? fixture.getId() : 0, //
			connectionState, device, gatt, fixture, fixture != null ? fixture.getStatus() : 0, averageRssi, usesAltUuids(), getCpuType(), protocolVersion, flags, mtu);
	}

	@Override
	public int getErrorCount()
	{
		return firmwareVersion;
	}

	public byte getVendorId()
	{
		return vendorId;
	}

	@Override
	public boolean isActive()
	{
		// True only with a positive stored threshold below the fixture's add-on firmware value.
		return rssiThreshold > 0 && fixture != null && fixture.getAddonFirmwareValue() > rssiThreshold;
	}

	@Override
	public MacAddress getGatewayModel()
	{
		return address;
	}

	@Override
	public boolean isSynchronized()
	{
		return true;
	}

	@Override
	public CpuType getCpuType()
	{
		// Extracts the nRF52 bits from flags by mask and offset and maps them through
		// CpuType.fromIndex.
		return CpuType.fromIndex((flags & DeviceFlag.DeviceFlagNRF52.getValue()) >> DeviceFlag.DeviceFlagNRF52Offset.getValue());
	}

	@Override
	public boolean isIdle()
	{
		// Returns the same test as isPaired, a positive unitId.
		return unitId > 0;
	}
}
