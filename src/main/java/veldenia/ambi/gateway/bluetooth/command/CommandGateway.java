/*
 * Turns lighting and control requests into Command objects, packs them into authenticated packets
 * on flush, and parses incoming notifications into unit states and command replies. Each request
 * method builds a Command with a fresh sequence from flushStateChanges and hands it to
 * enqueueCommand. enqueueCommand replaces matching queued commands and schedules a flush. Commands
 * expecting a reply go to the priority queue, and their PendingCommand stays registered until a
 * reply completes it or onReady expires it. onStateFlush drains both queues, normal commands
 * first, and writes them in as many packets as their sizes need.
 */
package veldenia.ambi.gateway.bluetooth.command;

import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.connection.ConnectionBase;
import veldenia.ambi.connection.GatewayState;
import veldenia.ambi.gateway.bluetooth.AdvertisingFlags;
import veldenia.ambi.gateway.bluetooth.AuthenticatedPacket;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice;
import veldenia.ambi.gateway.bluetooth.BluetoothGateway;
import veldenia.ambi.gateway.bluetooth.InputChangeListener;
import veldenia.ambi.gateway.bluetooth.NetworkConfiguration;
import veldenia.ambi.model.BeaconTxPower;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.ControlPriority;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkStatus;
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
import java.util.List;
import java.util.Random;

public class CommandGateway extends BluetoothGateway {

    /**
     * Commands that expect no reply, written by onStateFlush in packets created with the first
     * createPacket argument false.
     */
    private final List<Command> commandQueue = new ArrayList<>();

    /**
     * Commands whose expectsReply is true, written after the normal queue in packets created with
     * the first createPacket argument true.
     */
    private final List<Command> priorityQueue = new ArrayList<>();

    /**
     * Handlers awaiting replies; entries are removed when complete or expireIfDue returns true.
     */
    private final List<PendingCommand> responseHandlers = new ArrayList<>();

    /**
     * Starts at a random value from 1 to 255: nextInt(255) yields 0 to 254, and one is added.
     */
    private int sequence = new Random(System.currentTimeMillis()).nextInt(255) + 1;

    /**
     * Copies and clears under the queue lock, so commands enqueued during a flush stay queued for
     * the next one.
     */
    private List<Command> drainCommandQueue() {
        synchronized (commandQueue) {
            List<Command> drained = new ArrayList<>(commandQueue);
            commandQueue.clear();
            return drained;
        }
    }

    private List<Command> drainPriorityQueue() {
        synchronized (priorityQueue) {
            List<Command> drained = new ArrayList<>(priorityQueue);
            priorityQueue.clear();
            return drained;
        }
    }

    /**
     * Iterating a copy lets complete and expireIfDue run without holding the list lock, and lets
     * entries be removed during the loop.
     */
    private List<PendingCommand> snapshotResponseHandlers() {
        synchronized (responseHandlers) {
            return new ArrayList<>(responseHandlers);
        }
    }

    /**
     * Offers a reply to every waiting handler and removes each one whose complete returns true, so
     * one reply can finish several handlers.
     */
    private void notifyResponseHandlers(int responseType, int seq, State payload) {
        for (PendingCommand pending : snapshotResponseHandlers()) {
            if (pending.complete(responseType, seq, payload)) {
                synchronized (responseHandlers) {
                    responseHandlers.remove(pending);
                }
            }
        }
    }

    /**
     * Only CommandFlagUseFullTime is used in this class, as the last payload byte of scene-level
     * and restore-level commands.
     */
    enum CommandFlag {
        CommandFlagUseFullTime(1),
        CommandFlagSeconds(2),
        CommandFlagVertical(4),
        CommandFlagRFU1(8),
        CommandFlagPriorityOffset(4),
        CommandFlagPriorityMask(15),
        CommandFlagRestoreLastState(256);

        private final int value;

        CommandFlag(int initValue) {
            this.value = initValue;
        }

        public int getValue() {
            return value;
        }
    }

    public CommandGateway(BluetoothConnector device, BluetoothGatewayDevice bluetoothGatewayDevice) {
        super(device, bluetoothGatewayDevice);
    }

    /**
     * Passes to the base class only when network info with a visitor key exists, the device
     * supports time sync and the network is loaded; otherwise the call does nothing.
     */
    @Override
    public void sendTime() {
        if (this.device.getNetworkInfo() != null
                && this.device.getNetworkInfo().getVisitorKey() != null
                && this.device.supportsTimeSync()
                && this.device.getNetworkInfo().isLoaded()) {
            super.sendTime();
        }
    }

    /**
     * Advances the one-byte sequence and wraps to 1, so 0 is never returned; for example 255
     * becomes 256, which resets to 1.
     */
    public int flushStateChanges() {
        sequence++;
        if (sequence == 0 || sequence > 255) {
            sequence = 1;
        }
        return sequence;
    }

    /**
     * Warm and cool are clamped by UiUtils.clamp. The second byte is the smaller of the two, and
     * the third byte is the clamped cool value. For example, warm 0.8 and cool 0.5 give
     * round(0.5*255)=128 for both bytes.
     */
    @Override
    public void applyLevels(float main, float warm, float cool, Unit unit) {
        float warmPhysicalLimit = UiUtils.clamp(warm);
        float coolPhysicalLimit = UiUtils.clamp(cool);
        float maxValue = coolPhysicalLimit;
        if (warmPhysicalLimit <= coolPhysicalLimit) {
            maxValue = warmPhysicalLimit;
        }
        Command command = new Command();
        command.setType(CommandType.CommandTypeSetPhysicalLevel);
        command.setTarget(unit.getDeviceId());
        command.setDivisor(flushStateChanges());
        State physicalLevel = new State(3);
        // main is not clamped; 1.0 gives 255, which the byte cast stores as -1.
        physicalLevel.setByte(0, (byte) Math.round(main * 255.0f));
        physicalLevel.setByte(1, (byte) Math.round(maxValue * 255.0f));
        physicalLevel.setByte(2, (byte) Math.round(coolPhysicalLimit * 255.0f));
        command.setPayload(physicalLevel);
        enqueueCommand(command);
    }

    /**
     * The four-byte payload is the level byte, two zero bytes, then the UseFullTime flag.
     */
    @Override
    public void setLevelScene(float level, Scene2 scene) {
        byte levelByte = (byte) Math.round(level * 255.0f);
        Command command = new Command();
        command.setType(CommandType.CommandTypeSceneLevel);
        command.setTarget(scene.getSceneId());
        command.setDivisor(flushStateChanges());
        State payload = new State(4);
        payload.setByte(0, levelByte);
        payload.setByte(1, (byte) 0);
        payload.setByte(2, (byte) 0);
        payload.setByte(3, (byte) CommandFlag.CommandFlagUseFullTime.getValue());
        command.setPayload(payload);
        enqueueCommand(command);
    }

    @Override
    public void setLevel(float level, Cell cell) {
        Command command = new Command();
        if (cell != null) {
            command.setType(CommandType.CommandTypeGroupLevel);
            command.setTarget(cell.getGroupId());
        } else {
            command.setType(CommandType.CommandTypeAllUnitsLevel);
        }
        command.setDivisor(flushStateChanges());
        // The level fraction becomes a byte value; for example 0.5 gives 127.5, which rounds to
        // 128.
        command.setPayloadByte(Math.round(level * 255.0f));
        enqueueCommand(command);
    }

    /**
     * Queues a DeleteNode command that targets the unit index whose read failed.
     */
    @Override
    protected void onReadFailed(int unitIndex) {
        Command command = new Command();
        command.setType(CommandType.CommandTypeDeleteNode);
        command.setTarget(unitIndex);
        command.setDivisor(flushStateChanges());
        enqueueCommand(command);
        CasaLog.info("command " + command);
    }

    @Override
    public void setTemperature(int kelvin, Cell cell) {
        // Caps at 12750 K because the payload is kelvin/50 in one byte, and 12750/50 = 255. For
        // example, 2700 K sends 54, and values under 50 send 0.
        int valueLimit;
        if (kelvin > 12750) {
            valueLimit = 12750;
        } else {
            valueLimit = kelvin;
        }
        Command command = new Command();
        if (cell != null) {
            command.setType(CommandType.CommandTypeGroupTemperature);
            command.setTarget(cell.getGroupId());
        } else {
            command.setType(CommandType.CommandTypeAllUnitsTemperature);
        }
        command.setDivisor(flushStateChanges());
        command.setPayloadByte(valueLimit / 50);
        enqueueCommand(command);
    }

    /**
     * Normal commands are appended to the connection packet if one is passed. Whenever the next
     * command does not fit, the current packet is written and replaced. That packet is also
     * written with no commands when connectionPacketUsed is true. Priority commands then fill
     * fresh priority packets. Their sendPacket check stops the first command from forcing a write
     * of an empty packet. lastFlushTime is set at every write.
     */
    @Override
    protected void onStateFlush(BluetoothGattCharacteristic characteristic, AuthenticatedPacket connectionPacket, boolean connectionPacketUsed, long timeFlushed) {
        List<Command> commandQueue = drainCommandQueue();
        List<Command> priorityQueue = drainPriorityQueue();
        AuthenticatedPacket packet = connectionPacket;
        boolean sendPacket = connectionPacketUsed;
        if (commandQueue.size() > 0) {
            if (packet == null) {
                packet = createPacket(false, 6);
            }
            for (Command command : commandQueue) {
                if (packet.remaining() < command.size()) {
                    device.writeSignedData(packet, characteristic);
                    this.lastFlushTime = timeFlushed;
                    packet = createPacket(false, 6);
                }
                command.export(packet);
                sendPacket = true;
            }
        }
        if (sendPacket) {
            device.writeSignedData(packet, characteristic);
            this.lastFlushTime = timeFlushed;
        }
        // Resets so the priority section starts on its own packet, independent of the normal one.
        packet = null;
        sendPacket = false;
        if (priorityQueue.size() > 0) {
            packet = createPacket(true, 6);
            for (Command command : priorityQueue) {
                if (sendPacket && packet.remaining() < command.size()) {
                    device.writeSignedData(packet, characteristic);
                    this.lastFlushTime = timeFlushed;
                    packet = createPacket(true, 6);
                }
                command.export(packet);
                sendPacket = true;
            }
        }
        if (sendPacket) {
            device.writeSignedData(packet, characteristic);
            this.lastFlushTime = timeFlushed;
        }
    }

    /**
     * Picks the queue by expectsReply and removes each queued command that command.matches
     * accepts, so the new command replaces them. It then appends the command and schedules a flush
     * after releasing the lock.
     */
    public void enqueueCommand(Command command) {
        List<Command> queue = command.expectsReply() ? priorityQueue : commandQueue;
        synchronized (queue) {
            for (Command existing : new ArrayList<>(queue)) {
                if (command.matches(existing)) {
                    queue.remove(existing);
                }
            }
            queue.add(command);
        }
        scheduleFlush();
    }

    /**
     * The handler is registered before its command is queued, so a reply can already find it. A
     * positive sequence already held by the handler is reused; otherwise a new one is drawn.
     */
    public void sendResponseHandler(PendingCommand response) {
        synchronized (responseHandlers) {
            responseHandlers.add(response);
        }
        enqueueCommand(response.createCommand(response.getSequence() > 0
                ? response.getSequence() : flushStateChanges()));
    }

    /**
     * Sends an identify-input query with payload byte 10; IdentifyHandler passes the reply to the
     * listener.
     */
    @Override
    public void setListener(InputChangeListener inputChangeListener) {
        sendResponseHandler(
                new PendingCommand(null, getNetwork(), CommandType.CommandTypeIdentifyInput,
                        new byte[]{10}, new IdentifyHandler(this, inputChangeListener)));
    }

    /**
     * Asks the unit for the parameter by its tag; AttributeValueHandler stores the reply on the
     * unit.
     */
    @Override
    public void onUnitUpdate(Parameter parameter, final Unit unit) {
        sendResponseHandler(new PendingCommand(unit, CommandType.CommandTypeGetParameter,
                new byte[]{(byte) parameter.getTag()}, new AttributeValueHandler(this, parameter)));
    }

    @Override
    public void clearOverheat(final Unit unit) {
        Command command = new Command();
        command.setType(CommandType.CommandTypeAckOverheat);
        command.setTarget(unit.getDeviceId());
        command.setDivisor(flushStateChanges());
        enqueueCommand(command);
    }

    /**
     * The command type sits attributeIndex ordinals after CommandTypeAttribute0; for example,
     * index 2 picks the type two places later. The payload is 255 for true and 0 for false, and a
     * null unit leaves the target unset.
     */
    @Override
    public void activatePulse(final Unit unit, int attributeIndex, final boolean value) {
        Command command = new Command();
        command.setType(CommandType.fromIndex(CommandType.CommandTypeAttribute0.ordinal() + attributeIndex));
        if (unit != null) {
            command.setTarget(unit.getDeviceId());
        }
        command.setPayloadByte(value ? 255 : 0);
        command.setDivisor(flushStateChanges());
        enqueueCommand(command);
    }

    /**
     * The payload is the tx power ordinal, followed by the signal strength truncated to one byte.
     */
    @Override
    public void onPacketReceived(final BeaconTxPower txPower, final Unit unit, int signalStrength) {
        Command command = new Command();
        command.setType(CommandType.CommandTypeStartCalibration);
        command.setDivisor(flushStateChanges());
        command.setTarget(unit.getDeviceId());
        State calibrationSignal = new State(2);
        calibrationSignal.setByte(0, (byte) txPower.ordinal());
        calibrationSignal.setByte(1, (byte) signalStrength);
        command.setPayload(calibrationSignal);
        enqueueCommand(command);
    }

    /**
     * Requests sensor data from the fixture, with the control's relay index as the payload byte.
     */
    @Override
    public void onCommandReceived(final SensorFixtureControl device, final Unit fixture) {
        Command command = new Command();
        command.setType(CommandType.CommandTypeGetSensor);
        command.setTarget(fixture.getDeviceId());
        command.setDivisor(flushStateChanges());
        command.setPayloadByte(device.getRelayIndex());
        enqueueCommand(command);
    }

    /**
     * Sends a group or all-units level command with a five-byte payload rather than a level
     * fraction: 0xFF, 1, two zero bytes, then the UseFullTime flag.
     */
    @Override
    public void restoreLastLevel(final Cell group) {
        Command command = new Command();
        if (group != null) {
            command.setType(CommandType.CommandTypeGroupLevel);
            command.setTarget(group.getGroupId());
        } else {
            command.setType(CommandType.CommandTypeAllUnitsLevel);
        }
        command.setDivisor(flushStateChanges());
        State fade = new State(5);
        fade.setByte(0, (byte) -1);
        fade.setByte(1, (byte) 1);
        fade.setByte(2, (byte) 0);
        fade.setByte(3, (byte) 0);
        fade.setByte(4, (byte) CommandFlag.CommandFlagUseFullTime.getValue());
        command.setPayload(fade);
        enqueueCommand(command);
    }

    /**
     * Writes one unit-state record if it fits and returns false if it does not. A record is the
     * device id, then a size byte with the state length in its low four bits and 64 set when an
     * extra byte follows, then that extra byte, then the state. For example, a 3-byte state with
     * extra 5 needs 6 bytes and writes size 0x43. A null state writes nothing and returns true.
     */
    @Override
    protected boolean canSend(ConnectionBase.PendingUpdate pendingState, ByteWriter writer) {
        if (pendingState.state == null) {
            return true;
        }
        int length = pendingState.state.size() + 2;
        int size = pendingState.state.size() & 15;
        if (pendingState.getExtra() > 0) {
            size |= 64;
            length++;
        }
        if (writer.remaining() >= length) {
            try {
                writer.writeByte(pendingState.unit.getDeviceId());
                writer.writeByte(size);
                if (pendingState.getExtra() > 0) {
                    writer.writeByte(pendingState.getExtra());
                }
            } catch (IOException ioe) {
                CasaLog.error("" + this + "StateRecord.exportTo failed " + ioe, ioe);
                return false;
            }
            pendingState.state.writeTo(writer);
            return true;
        }
        return false;
    }

    /**
     * Queues a button2PressedType command with no target or payload.
     */
    @Override
    public void onStart() {
        Command command = new Command();
        command.setType(CommandType.button2PressedType);
        command.setDivisor(flushStateChanges());
        enqueueCommand(command);
    }

    @Override
    public void setVertical(float level, Cell group) {
        Command command = new Command();
        if (group != null) {
            command.setType(CommandType.CommandTypeGroupVertical);
            command.setTarget(group.getGroupId());
        } else {
            command.setType(CommandType.CommandTypeAllUnitsVertical);
        }
        command.setDivisor(flushStateChanges());
        command.setPayloadByte(Math.round(level * 255.0f));
        enqueueCommand(command);
    }

    /**
     * Packs param little-endian into the first two bytes of an eight-byte payload; for example,
     * 0x1234 gives 0x34 and then 0x12. The other six bytes are not set here.
     */
    public void executeExtendedUpgrade(int param) {
        State data = new State(8);
        data.setByte(0, (byte) (param & 255));
        data.setByte(1, (byte) ((param >> 8) & 255));
        CasaLog.info("BT: executeExtendedUpgrade " + UiUtils.toHex(param));
        Command command = new Command();
        command.setType(CommandType.button3PressedType);
        command.setDivisor(flushStateChanges());
        command.setPayload(data);
        enqueueCommand(command);
    }

    /**
     * Splits a packed RGB int into red, green and blue bytes and ignores the top byte; for
     * example, 0xFF8040 gives 0xFF, 0x80, 0x40.
     */
    @Override
    public void setColor(int color, Cell group) {
        State payloadToSend = new State(3);
        payloadToSend.setByte(0, (byte) ((color >> 16) & 255));
        payloadToSend.setByte(1, (byte) ((color >> 8) & 255));
        payloadToSend.setByte(2, (byte) (color & 255));
        Command command = new Command();
        if (group != null) {
            command.setType(CommandType.CommandTypeGroupColor);
            command.setTarget(group.getGroupId());
        } else {
            command.setType(CommandType.CommandTypeAllUnitsColor);
        }
        command.setDivisor(flushStateChanges());
        command.setPayload(payloadToSend);
        enqueueCommand(command);
    }

    @Override
    public void resumeAutomation(Cell cell) {
        Command command = new Command();
        command.setType(CommandType.CommandTypeResumeAutomation);
        if (cell != null) {
            command.setTarget(cell.getGroupId());
        }
        command.setDivisor(flushStateChanges());
        enqueueCommand(command);
    }

    @Override
    public void setWhite(float level, Cell group) {
        Command command = new Command();
        if (group != null) {
            command.setType(CommandType.CommandTypeGroupWhite);
            command.setTarget(group.getGroupId());
        } else {
            command.setType(CommandType.CommandTypeAllUnitsWhite);
        }
        command.setDivisor(flushStateChanges());
        command.setPayloadByte(Math.round(level * 255.0f));
        enqueueCommand(command);
    }

    /**
     * Dispatches on the first byte before consuming it. A first byte of 0 hands the rest to the
     * NetworkConfiguration notify queue, and the data is left unread if there is none. A first
     * byte of 255 logs the rest. Any other value starts a series of unit records, read until fewer
     * than three bytes remain.
     */
    @Override
    public void onDataReceived(DataReader dataReader) throws IOException {
        long incomingTime = System.currentTimeMillis();
        // Arrival time goes into timestamp slot 8 before the connection times are logged.
        device.timestamps[8] = incomingTime;
        device.logConnectionTimes();
        if (dataReader != null && dataReader.getCount() >= 1) {
            int hookupType = dataReader.peekByte() & 255;
            Network2 clientNetwork = device.getNetworkInfo();
            if (hookupType == 0) {
                NetworkConfiguration configuration = getProtocolHandler();
                if (configuration != null) {
                    dataReader.readByte();
                    configuration.enqueueNotify(dataReader);
                }
            } else if (hookupType == 255) {
                dataReader.readByte();
                logIncoming(dataReader);
            } else {
                while (dataReader.available() >= 3) {
                    int unitId = dataReader.readByte() & 255;
                    int size = dataReader.readByte() & 255;
                    int length = size & 15;
                    // Unit id 240 marks a command reply. Type and sequence bytes follow and count
                    // toward the four-bit length, so the payload is length minus 2; for example,
                    // size 0x05 leaves 3 bytes.
                    if (unitId == 240) {
                        int notifyType = dataReader.readByte() & 255;
                        int notifySequence = dataReader.readByte() & 255;
                        length -= 2;
                        notifyResponseHandlers(notifyType, notifySequence, State.readFrom(dataReader, length));
                    } else {
                        // In the size byte, bit 128 sets onBle and bit 16 selects generic control
                        // priority. Bit 32 means a saved-level byte follows, and bit 64 means a
                        // priority byte follows; the saved level is read first.
                        boolean onBle = (size & 128) != 0;
                        boolean isGeneric = (size & 16) != 0;
                        int priority = 0;
                        int savedLevel = 0;
                        if ((size & 32) != 0) {
                            savedLevel = dataReader.readByte() & 255;
                        }
                        if ((size & 64) != 0) {
                            priority = dataReader.readByte() & 255;
                        }
                        State unitState = State.readFrom(dataReader, length);
                        Unit unit = clientNetwork != null ? clientNetwork.findUnitById(unitId) : null;
                        if (unit != null) {
                            unit.setStateFromAir(unitState, priority, onBle, true, isGeneric ? ControlPriority.ControlPriorityGeneric.getValue() : ControlPriority.ControlPriorityUndefined.getValue(), AdvertisingFlags.ADV_UNIT_UNDEFINED.getValue());
                            // The saved level byte maps to a fraction; for example, 51 gives 0.2.
                            unit.setSavedLevel(savedLevel / 255.0f);
                        } else if (!onBle) {
                            scheduleUnitCheck(unitId, true, 10000);
                        }
                    }
                }
            }
        }
    }

    /**
     * Without a group the target stays unset; the balance maps to a byte the same way levels do.
     */
    @Override
    public void setWhiteColorBalance(float balance, Cell group) {
        Command command = new Command();
        command.setType(CommandType.CommandTypeWhiteColorBalance);
        if (group != null) {
            command.setTarget(group.getGroupId());
        }
        command.setDivisor(flushStateChanges());
        command.setPayloadByte(Math.round(balance * 255.0f));
        enqueueCommand(command);
    }

    /**
     * Drops each pending handler whose expireIfDue returns true, iterating a snapshot as
     * notifyResponseHandlers does.
     */
    @Override
    protected void onReady() {
        for (PendingCommand pending : snapshotResponseHandlers()) {
            if (pending.expireIfDue()) {
                synchronized (responseHandlers) {
                    responseHandlers.remove(pending);
                }
            }
        }
    }

    @Override
    protected void onConnectionOpened() {
        // Like sendTime, this does nothing without network info. Nothing happens until the
        // network is loaded.
        if (device.getNetworkInfo() != null
                && device.getNetworkInfo().getStatus2() == NetworkStatus.NetworkStatusLoaded) {
            // The flag is cleared even when sendTime's own checks drop the request.
            if (timeSyncRequested) {
                sendTime();
                timeSyncRequested = false;
            }
            // Only manager networks sync configuration; a conflict found after sync switches the
            // gateway state to conflict.
            if (device.getNetworkInfo().isManager()) {
                NetworkConfiguration config = getProtocolHandler();
                if (config != null) {
                    config.sync();
                    if (config.hasConflict()) {
                        gatewayState = GatewayState.GatewayStateConflict;
                    }
                }
            }
        }
    }

    /**
     * Queues a Reset command with no target or payload.
     */
    @Override
    public void onStopped() {
        Command command = new Command();
        command.setType(CommandType.CommandTypeReset);
        command.setDivisor(flushStateChanges());
        enqueueCommand(command);
    }
}
