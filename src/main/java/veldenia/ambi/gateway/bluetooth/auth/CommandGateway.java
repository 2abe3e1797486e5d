/*
 * Queues outgoing command packets aimed at units, cells, scenes or the network, and writes them
 * out in batches of signed packets. Each command is built with createInvocation and passed to
 * sendInvocation. A packet for several units is split into unit-set group packets carrying a
 * bitmask. enqueueInvocation gives each packet a one-byte id and drops older matching packets
 * unless the new one is unique. onStateFlush packs the unsent packets and writes them, but only
 * while online. Responses read in onDataReceived are offered to the queued packets through
 * deliver, and onReady drops expired packets. The invocations list is the shared state and is
 * guarded by synchronizing on the list itself.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;

import veldenia.ambi.connection.ConnectionBase;
import veldenia.ambi.connection.GatewayState;
import veldenia.ambi.gateway.bluetooth.AuthenticatedPacket;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.BluetoothGateway;
import veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice;
import veldenia.ambi.gateway.bluetooth.DeviceAction;
import veldenia.ambi.gateway.bluetooth.InputChangeListener;
import veldenia.ambi.gateway.bluetooth.NetworkConfiguration;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.BeaconTxPower;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SensorFixtureControl;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommandGateway extends BluetoothGateway {

    /**
     * Pending packets. After flushing, a packet that has a handler stays here until a response is
     * delivered or it expires; packets without a handler are removed as soon as they are written.
     */
    private final List<Packet> invocations = new ArrayList<Packet>();
    /**
     * The last origin index handed out. assignId cycles it through 1..255.
     */
    private int nextId = 0;

    public CommandGateway(BluetoothConnector owner, BluetoothGatewayDevice device) {
        super(owner, device);
    }

    /**
     * Works on a snapshot, so flushed packets that are still waiting for a response are left out
     * and never written twice.
     */
    private List<Packet> getUnsentInvocations() {
            List<Packet> invocations = new ArrayList<Packet>();
            for (Packet invocation : copyInvocations()) {
                if (!invocation.isFlushed())
                    invocations.add(invocation);
            }
            return invocations;
    }

    /**
     * Copies under the lock so callers can iterate and then add or remove without racing other
     * threads.
     */
    private List<Packet> copyInvocations()
    {
        synchronized (invocations)
        {
            return new ArrayList<Packet>(invocations);
        }
    }

    /**
     * Callback used by executeDali; it receives the responding unit and the response payload.
     */
    public interface ResponseHandler
    {
        boolean handle(Unit unit, byte[] payload);
    }

    private Packet createInvocation(Packet.Opcode opcode, Object target)
    {
	    Packet invocation = new Packet();
	    invocation.setOpcode(opcode);
        invocation.setTargetObject(target);
        return invocation;
    }

    private void addInvocation(Packet invocation)
    {
	    synchronized (invocations)
        {
            invocations.add(invocation);
	    }
    }

    /**
     * A null unit list queues the packet as it is, and an empty list sends nothing. A single unit
     * becomes a plain, non-unique unit target. Two or more units are sorted by id and split into
     * runs whose id span fits the bitmask space; each run goes to sendGroupRange.
     */
    private void sendInvocation(Packet invocation, boolean schedule)
    {
        List<Unit> units = invocation.getUnits();
        if (units != null) {
            if (units.size() > 1) {
                Collections.sort(units, new UnitIdComparator(this));
                // These are the bits left in a 32-byte budget after the payload and the start-id
                // byte. For example, a 3-byte payload gives (32-4)*8 = 224 bits.
                int spaceBits = (32 - (invocation.getPayload().length + 1)) * 8;
                int startIndex = 0;
                int startUnit = units.get(0).getDeviceId();
                int lastUnit = startUnit;
                int endIndex = 0;
                for (Unit u : units) {
                    // The delta counts ids inclusively from the start of the run. With a 3-byte
                    // payload and ids 5, 10, 300: 10 gives a delta of 6, which fits. 300 gives
                    // 296, which is at least 224, so units 5 and 10 are sent as one group and 300
                    // starts a new run.
                    int delta = u.getDeviceId() - startUnit + 1;
                    if (delta < spaceBits)
                    {}// OK
                    else
                    {
                        sendGroupRange(units, startIndex, endIndex - 1, startUnit, lastUnit, schedule, invocation);
                        startIndex = endIndex;
                        startUnit = u.getDeviceId();
                    }
                    lastUnit = u.getDeviceId();
                    endIndex++;
                }
                // Sends the last run, which always holds at least the final unit.
                sendGroupRange(units, startIndex, endIndex - 1, startUnit, lastUnit, schedule, invocation);
                return;
            } else if (units.size() == 1) {
                // A non-unique packet lets enqueueInvocation replace an older matching packet for
                // this unit.
                invocation.setUnique(false);
                invocation.setTargetObject(units.get(0));
            }
            else
                return;
        }
        enqueueInvocation(invocation, schedule);
    }

    /**
     * Builds one copy of the packet for units[startIndex..endIndex]. The copy is marked unique so
     * that enqueueInvocation doesn't remove matching packets when it is queued.
     */
    private void sendGroupRange(List<Unit> units, int startIndex, int endIndex, int startUnit, int lastUnit, boolean schedule, Packet invocation)
    {
        Packet groupInvocation = invocation.copy();
        groupInvocation.setUnique(true);
        if (startIndex != endIndex)
        {
            // The layout is the original payload, then the start id byte, then a bitmask covering
            // lastUnit-startUnit+1 ids, rounded up to whole bytes. With ids 5 and 10 and a 3-byte
            // payload, the span is 6 bits, so the mask is 1 byte and the total is 5 bytes. Offsets
            // 0 and 5 set the mask byte to 0x21.
            byte[] groupPayload = new byte[1 + invocation.getPayload().length + (lastUnit - startUnit + 1 + 7) / 8];
            if(invocation.getPayload().length > 0){
                System.arraycopy(invocation.getPayload(), 0, groupPayload, 0, invocation.getPayload().length);}
            groupPayload[invocation.getPayload().length] = (byte)startUnit;
            while (startIndex <= endIndex)
            {
                Unit u = units.get(startIndex);
                int offset = (u.getDeviceId() - startUnit);
                groupPayload[1 + invocation.getPayload().length + offset / 8] |= 1 << (offset % 8);
                startIndex++;
            }
            groupInvocation.setPayload(groupPayload);
            // The target puts the original payload length in bits 8 and up and the
            // FunctionTargetUnitSet ordinal in the low byte. For example, a 3-byte payload gives
            // 0x300 | ordinal.
            groupInvocation.setTarget((invocation.getPayload().length << 8) | Packet.TargetType.FunctionTargetUnitSet.ordinal());
        }
        else
        {
            // A run of one unit keeps the original payload and targets that unit directly.
            groupInvocation.setTargetObject(units.get(startIndex));
        }
        // The copy goes back through sendInvocation with the same schedule flag so that it gets
        // queued.
        sendInvocation(groupInvocation, schedule);
    }

    /**
     * Tries up to 256 candidates, advancing nextId and wrapping from 255 to 1. It takes the first
     * index that no queued packet uses as its origin index. If all 255 indexes are taken, the
     * origin is left unchanged.
     */
    private void assignId(Packet i)
    {
        synchronized (invocations)
        {
            for (int i2 = 0; i2 < 256; i2++)
            {
                this.nextId++;
                if (this.nextId > 255)
                    this.nextId = 1;
                boolean found = false;
                for (Packet invocation : invocations)
                {
                    if (invocation.getOriginIndex() == this.nextId)
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    i.setOrigin(Packet.pack(0, this.nextId));
                    return;
                }
            }
        }
    }

    private void enqueueInvocation(Packet invocation, boolean schedule)
    {
        // Packets with a handler ask the device to respond, so deliver can later match the reply.
        if (invocation.getHandler() != null)
            invocation.setRespond(true);
        assignId(invocation);
        synchronized (invocations)
        {
            // A newer non-unique command supersedes any queued packet it matches. The nested calls
            // that lock the same list are fine because Java monitors are reentrant.
            if (!invocation.isUnique())
            {
                List<Packet> existing = this.copyInvocations();
                for (Packet e : existing)
                {
                    if (invocation.matches(e)) {
                        removeInvocation(e);
                    }
                }
            }

            addInvocation(invocation);
        }

        // drainPendingUpdates passes false so its whole batch is queued before any flush.
        if (schedule)
            scheduleFlush();
    }

    /**
     * Only FunctionResponse packets are handled. The responding unit is looked up from the high
     * byte of the origin, and a response from an unknown unit is dropped. Each queued packet whose
     * deliver returns true is removed.
     */
    private void handleResponse(Packet invocation)
    {
        CasaLog.info(this + " invocationReceived: " + invocation);
        if (invocation != null && invocation.getOpcode() == Packet.Opcode.FunctionResponse)
        {
            Unit unit;
            Network2 network = getNetwork();
            if (network != null)
                unit = network.findUnitById(Packet.highByte(invocation.getOrigin()));
            else
                unit = null;
            if (unit != null)
            {
                List<Packet> existing = this.copyInvocations();
                for (Packet e : existing)
                {
                    if(e.deliver(invocation.getPayload(), unit, invocation.getOriginHandle()))
                        removeInvocation(e);
                }
            }
        }
    }

    /**
     * Queues the given packet and schedules a flush.
     * Use sendInvocation(invocation, false) to queue without scheduling a flush.
     */
    private void send(Packet invocation)
    {
	    sendInvocation(invocation, true);
    }

    private void removeInvocation(Packet invocation)
    {
        synchronized (invocations)
        {
            invocations.remove(invocation);
        }
    }

    @Override
    public void sendTime()
    {
        // The time is sent only when network info exists and the role includes RoleUser.
        if (device.getNetworkInfo() != null && device.getDenialReason().includes(AccessRole.RoleUser))
        {
            super.sendTime();
        }
    }

    @Override
    public void applyLevels(float h, float s, float v, Unit unit)
    {
        // Saturation is capped at value, and each part is scaled to 0..255. For example, h=0.5,
        // s=0.8, v=0.4 gives s=0.4 and bytes 128, 102, 102.
        s = UiUtils.clamp(s);
        v = UiUtils.clamp(v);
        if (s > v)
            s = v;

        byte[] payload = new byte[] {
                (byte)Math.round(h * 255),
                (byte)Math.round(s * 255),
                (byte)Math.round(v * 255)
        };

        Packet invocation = createInvocation(Packet.Opcode.FunctionSetPhysicalLevel, unit);
        invocation.setPayload(payload);
		send(invocation);
    }

    @Override
    public void setColorXY(float x, float y, Cell cell)
    {
        // Each coordinate is sent as a 16-bit fraction in a 4-byte payload. For example, x=0.3127
        // gives round(20492.79) = 20493.
        x = UiUtils.clamp(x);
        y = UiUtils.clamp(y);

	    ByteWriter payload = new ByteWriter(4);
	    try {
		    payload.writeUInt16(Math.round(x * 65535));
		    payload.writeUInt16(Math.round(y * 65535));
	    } catch (IOException e) {
		    CasaLog.error(this + " setColorXY failed: " + e, e);
		    return;
	    }

        Packet invocation = createInvocation(Packet.Opcode.FunctionSetColorXY, cell);
        invocation.setPayload(payload.toByteArray());
		send(invocation);
    }

    @Override
    public void setLevelScene(float v, Scene2 scene)
    {
        CasaLog.info(this + " setLevel " + v + " scene=" + scene);
        Packet invocation = createInvocation(Packet.Opcode.FunctionSetLevel, scene);
        // The level is scaled to one byte, so 0.5 becomes 128.
        invocation.setSinglePayload(Math.round(v * 0xff));
		send(invocation);
    }

    @Override
    public void setLevel(float v, Cell cell)
    {
        Packet invocation = createInvocation(Packet.Opcode.FunctionSetLevel, cell);
        invocation.setSinglePayload(Math.round(v * 0xff));
		send(invocation);
    }

    @Override
    protected void onReadFailed(int index)
    {
        // Unique, so that it isn't removed as a match of another queued packet.
        Packet deleteInvocation = createInvocation(Packet.Opcode.FunctionDeleteNode, getNetwork());
        deleteInvocation.setUnique(true);
        deleteInvocation.setSinglePayload(index);
        send(deleteInvocation);
    }

    @Override
    public void setTemperature(int k, Cell cell)
    {
        // The temperature is sent in 50 K steps so it fits one byte. 12750 gives 255, and 2700
        // gives 54.
        if (k > 12750) k = 12750;
        Packet invocation = createInvocation(Packet.Opcode.FunctionSetTemperature, cell);
        invocation.setSinglePayload(k / 50);
		send(invocation);
    }

    @Override
    protected void onStateFlush(BluetoothGattCharacteristic characteristic, AuthenticatedPacket packet, boolean forceNew, long now)
    {
        List<Packet> others = getUnsentInvocations();
        CasaLog.info(this + " flushOther invocations " + others.size());
        // The packets wait for the link's authentication: before it they would go out without the
        // session key, and the device refuses them.
        if (others.size() > 0 && isOnline())
        {
            // A fresh packet replaces the one passed in. When writeTo returns false because the
            // packet is full, the current packet is signed and written and a new one takes the
            // packet that didn't fit. lastFlushTime is updated after each write.
            packet = this.createPacket(false, 7);
            boolean isChanged = false;
            for (Packet i : others)
            {
                CasaLog.info("BtDevice.flushInvocation: " + i);
                if (!i.writeTo(packet))
                {
                    this.device.writeSignedData(packet, characteristic);
                    this.lastFlushTime = now;
                    packet = this.createPacket(false, 7);
                    i.writeTo(packet);
                }
                // Marking the packet flushed keeps getUnsentInvocations from returning it again.
                // Only packets without a handler leave the queue here.
                i.setFlushed(true);
                if (i.getHandler() == null)
                    this.removeInvocation(i);
                isChanged = true;
            }
            if (isChanged)
            {
                this.device.writeSignedData(packet, characteristic);
                this.lastFlushTime = now;
            }
        }
    }

    @Override
    public void onConfigRead(ResultListener l) {
        // Hands signing to a SignatureAuth action that carries the caller's listener and a
        // timestamp of 15000.
        DeviceAction signer = new SignatureAuth(this, device);
        signer.callback = l;
        signer.timestamp = 15000;
        this.device.dispatchAction(signer);
    }

	@Override
	public void setListener(InputChangeListener listener) {
		// The command has no target and a payload of 10, with a 10000 timeout and a lifetime of
		// 10. Its handler keeps it queued after flushing, so a response can reach the listener.
		Packet invocation = createInvocation(Packet.Opcode.FunctionIdentifyInput, null);
        invocation.setTimeout(10000);
        invocation.setSinglePayload(10);
        invocation.setLifetime(10);
        invocation.setHandler(new StatusResultHandler(this, listener));
        send(invocation);
	}

    @Override
    public void onUnitUpdate(Parameter param, Unit unit)
    {
        Packet invocation = createInvocation(Packet.Opcode.FunctionGetParameter, unit);
        // Unique, so requests for different parameters on the same unit don't remove each other.
        invocation.setUnique(true);
        invocation.setSinglePayload(param.getTag());
        invocation.setTimeout(10000);
        invocation.setHandler(new StringResultHandler(this, param));
        send(invocation);
    }

    @Override
    public void clearOverheat(Unit unit)
    {
        Packet p = createInvocation(Packet.Opcode.FunctionClearOverheat, unit);
        send(p);
    }

    @Override
    public void activatePulse(Unit unit, int flag, boolean state)
    {
        // Maps the flag to an opcode; an unknown flag gives null, and nothing is sent.
        Packet.Opcode command = Packet.opcodeAt(flag);
        if (command != null) {
            Packet invocation = createInvocation(command, unit);
            invocation.setSinglePayload(state ? 0xff : 0x00);
            send(invocation);
        }
    }

    @Override
    public void onPacketReceived(BeaconTxPower time, Unit unit, int targetPower)
    {
        // The payload is the BeaconTxPower ordinal followed by the target power byte.
        byte[] payload = new byte[] { (byte)time.ordinal(), (byte)targetPower };

        Packet invocation = createInvocation(Packet.Opcode.FunctionStartCalibration, unit);
        invocation.setPayload(payload);
        send(invocation);
    }

	@Override
    public void onCommandReceived(SensorFixtureControl fixtureControl, Unit unit) {
        Packet invocation = createInvocation(Packet.Opcode.FunctionGetSensor, unit);
        invocation.setUnique(true);
        invocation.setSinglePayload(fixtureControl.getRelayIndex());
        send(invocation);
	}

    @Override
    public void restoreLastLevel(Cell cell)
    {
        Packet it = createInvocation(Packet.Opcode.FunctionSetLevel, cell);
        // Sends a full level byte with flags RestoreLastLevel | UseFullTime, that is 1 | 4 = 5.
        it.setPayload(new byte[] {(byte)0xff, (byte)(CommandFlag.CommandFlagRestoreLastLevel.getValue() | CommandFlag.CommandFlagUseFullTime.getValue())});
        send(it);
    }

    @Override
    public void onDataReceived(DataReader reader)
    {
        // Reads packets one after another until readFrom returns false, and handles each in order.
        while (true)
	    {
		    Packet invocation = new Packet();
		    if (!invocation.readFrom(reader))
			    return;
		    handleResponse(invocation);
	    }
    }

    @Override
    public void onStatusChanged(boolean verified)
    {
        // Once verified, the gateway sends the time, marks itself authenticated and notifies the
        // protocol handler.
        if (verified) {
            sendTime();
            this.gatewayState = GatewayState.GatewayStateAuthenticated;

            NetworkConfiguration handler = getProtocolHandler();
            if (handler != null) {
                handler.onGatewayOpened();
            }
        }
    }

    public void executeDali(byte[] cmd, Unit unit, ResponseHandler callback) {
		Packet invocation = createInvocation(Packet.Opcode.FunctionExecuteDALI, unit);
        // Unique, so each raw DALI command is kept even if an earlier one matches. The handler
        // makes enqueueInvocation request a response.
        invocation.setUnique(true);
		invocation.setPayload(cmd);
        invocation.setHandler(new ForwardingResultHandler(this, callback));
        send(invocation);
	}

    @Override
    public void onStart()
    {
        send(createInvocation(Packet.Opcode.FunctionActivateTimers, getNetwork()));
    }

    @Override
    public void setVertical(float value, Cell cell)
    {
		Packet invocation = createInvocation(Packet.Opcode.FunctionSetVertical, cell);
        invocation.setSinglePayload(Math.round(value * 0xff));
		send(invocation);
    }

    @Override
    public void setColor(int color, Cell cell)
    {
        float[] hsv = new float[3];
        // Brightness is dropped. Hue goes to a 10-bit value in a 16-bit field and saturation to a
        // byte. For example, pure blue has hue 240, so 0.6667*1023 gives 682 and saturation gives
        // 0xff.
        Color.colorToHSV(color, hsv);
        float hue = hsv[0] / 360.0f;
        float sat = hsv[1];

	    ByteWriter payload = new ByteWriter(3);
	    try {
		    payload.writeUInt16(Math.round(hue * 0x3ff));
		    payload.writeByte(Math.round(sat * 0xff));
	    } catch (IOException e) {
			CasaLog.error(this + " setColor " + color + " failed: " + e, e);
		    return;
	    }

		Packet invocation = createInvocation(Packet.Opcode.FunctionSetColor, cell);
        invocation.setPayload(payload.toByteArray());
		send(invocation);
    }

    /**
     * Bit values that are ORed into a command's flags byte.
     */
    enum CommandFlag {
        CommandFlagRestoreLastLevel(1),
        CommandFlagDimDuration(2),
        CommandFlagUseFullTime(4),
        CommandFlagSeconds(8),
        CommandFlagTemperature(16),
        CommandFlagVertical(32),
        CommandFlagPriority(64),
        CommandFlagRFU1(128);

        private final int value;
        CommandFlag(int v) { value = v; } ;
        public int getValue() { return value; }
    }

	@Override
    public void resumeAutomation(Cell cell)
    {
		Packet invocation = createInvocation(Packet.Opcode.FunctionResumeAutomation, cell);
		send(invocation);
    }

    @Override
    public void setWhite(float white, Cell cell)
    {
		Packet invocation = createInvocation(Packet.Opcode.FunctionSetWhite, cell);
        invocation.setSinglePayload(Math.round(white * 0xff));
		send(invocation);
    }

    @Override
    public void onWrongState(DataReader reader) throws IOException {
        // Records the receive time in device.timestamps[8] before parsing.
        device.timestamps[8] = System.currentTimeMillis();
        device.logConnectionTimes();

        if (reader == null || reader.getCount() < 1)
            return;

        // Each record is unitId, flags and a channel byte, then optional bytes chosen by flag
        // bits, then the State, then trailing bytes to skip. Parsing stops when fewer than 4 bytes
        // remain.
        while (reader.available() >= 4) {
            int unitId = reader.readByte() & 0xff;
            int flags = reader.readByte() & 0xff;
            int maxChannels = reader.readByte() & 0xff;
            boolean isOnline = (flags & 1) != 0;
            boolean isChanging = (flags & 2) != 0;
            // The high nibble holds the channel count minus 1 and the low nibble the offset, so
            // 0x21 means 3 channels at offset 1.
            int count = ((maxChannels >> 4) & 0x0f) + 1;
            int offset = ((maxChannels >> 0) & 0x0f);
            int transitionTime = 0;
            if ((flags & 4) != 0) {
                transitionTime = reader.readByte() & 0xff;
            }
            int vertical = 0;
            if ((flags & 8) != 0) {
                vertical = reader.readByte() & 0xff;
            }
            // The level defaults to 255, which is full, when flag bit 16 is absent.
            int level = 255;
            if ((flags & 16) != 0) {
                level = reader.readByte() & 0xff;
            }

            State state = State.readFrom(reader, count);
            // Bits 6 and 7 give how many trailing bytes to skip; 0xC0 means 3.
            for (int i = (flags >> 6) & 3; i > 0; --i) {
                reader.readByte();
            }
            Unit unit;
            if (device.getNetworkInfo() != null) {
                unit = device.getNetworkInfo().findUnitById(unitId);
            } else {
                unit = null;
            }
            if (unit != null) {
                unit.setStateFromAir(state, vertical, isChanging, isOnline, offset, transitionTime);
                unit.setSavedLevel((float) level / 255.0f);
            } else if(!isChanging) {
                scheduleUnitCheck(unitId, true, 10000);
            }
        }
    }

    @Override
    public void setWhiteColorBalance(float white, Cell cell)
    {
        Packet p = createInvocation(Packet.Opcode.FunctionSetWhiteColorBalance, cell);
        p.setSinglePayload(Math.round(white * 0xff));
        send(p);
    }

	@Override
	protected List<ConnectionBase.PendingUpdate> drainPendingUpdates()
	{
		// Pending updates whose units share a control-state sum and whose states are equal up to
		// that sum are merged into one FunctionSetState packet over a unit list. sendInvocation
		// then splits that list into unit-set groups. The packets are queued without scheduling a
		// flush.
		List<ConnectionBase.PendingUpdate> updates = super.drainPendingUpdates();
		for (ConnectionBase.PendingUpdate pendingUnit : updates)
		{
            // Merge each pending unit with the other pending units that share its state; units already merged are skipped.
            if (pendingUnit.done)
                continue;
			State state = pendingUnit.state;
			if (state == null)
				continue;
			Unit unit = pendingUnit.unit;
			if (unit == null)
				continue;
			List<Unit> units = new ArrayList<Unit>();
			units.add(unit);
			for (ConnectionBase.PendingUpdate pendingUnit2 : updates)
			{
				if (pendingUnit != pendingUnit2 && !pendingUnit2.done)
				{
					State state2 = pendingUnit2.state;
					if (state2 == null)
						continue;
					Unit unit2 = pendingUnit2.unit;
					if (unit2 != null)
					{
						if (unit != unit2 && unit.getFixture().getControlStateSum() == unit2.getFixture().getControlStateSum() && state.equalsUpTo(state2, unit.getFixture().getControlStateSum()))
						{
							units.add(unit2);
							pendingUnit2.done = true;
						}
					}
				}
			}
            Packet invocation = createInvocation(Packet.Opcode.FunctionSetState, units);
            invocation.setPayload(state.toBytes());
		    sendInvocation(invocation, false);
		}
        // The caller receives the same list object, now emptied.
        updates.clear();
		return updates;
	}

    @Override
    protected void onReady()
    {
        // Drops every queued packet whose expire() returns true; the removal happens under the
        // lock.
        List<Packet> existing = this.copyInvocations();
        for (Packet invocation : existing)
        {
            if (invocation.expire()) {
                synchronized (invocations) {
                    invocations.remove(invocation);
                }
            }
        }
    }

	@Override
	protected void onConnectionOpened() {
        AccessRole role = getDevice().getDenialReason();
        // The pending time sync is sent once, for users only. Managers also sync the protocol
        // handler, and a conflict sets the gateway state to conflict.
        if (role.includes(AccessRole.RoleUser)) {
            if (timeSyncRequested) {
                sendTime();
                timeSyncRequested = false;
            }
            if (role.includes(AccessRole.RoleManager)) {
                NetworkConfiguration handler = getProtocolHandler();
                if (handler != null) {
                    handler.sync();
                    if (handler.hasConflict()) {
                        gatewayState = GatewayState.GatewayStateConflict;
                    }
                }
            }
        }
	}

    @Override
    public void onPaused() {
        AccessRole role = getDevice().getDenialReason();
        // Users get the time and the authenticated state, and managers also notify the handler.
        // Any other role leaves the gateway in the access-denied state.
        if (role.includes(AccessRole.RoleUser)) {
            sendTime();
            this.gatewayState = GatewayState.GatewayStateAuthenticated;

            if (role.includes(AccessRole.RoleManager)) {
                NetworkConfiguration handler = getProtocolHandler();
                if (handler != null) {
                    handler.onGatewayOpened();
                }
            }
        } else {
            this.gatewayState = GatewayState.GatewayStateAccessDenied;
        }
    }

    @Override
    public void onStopped() {
        // Queues a network reset and schedules a flush.
        send(createInvocation(Packet.Opcode.FunctionResetNetwork, getNetwork()));
    }
}
