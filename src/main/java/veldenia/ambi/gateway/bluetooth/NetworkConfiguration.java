/*
 * Serializes the network model (units, scenes, timers, circadian profiles, general settings) into
 * typed binary entries kept in a table, and reconciles those entries with what a Bluetooth gateway
 * reports. rebuild walks the model and calls the build methods, which all go through
 * getEntryForUpdate, so an entry gets fresh bytes only when its revision or the network generation
 * moved or it has no data yet. Gateway notifications are queued by enqueueNotify and parsed inside
 * syncEntries, which records the gateway's generation, revision and deleted flag per entry and
 * then recomputes the conflict state. With no conflict and readyToSync set, syncEntries sends one
 * outdated entry and clears readyToSync; finishParse sets it again after a complete notification
 * list. Each entry packs generation, revision and deleted flag into one int, so local and gateway
 * states compare with a single comparison.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.model.AnimationScene;
import veldenia.ambi.model.BeaconTxPower;
import veldenia.ambi.model.Beacon;
import veldenia.ambi.model.ButtonAssignment;
import veldenia.ambi.model.CircadianProfile;
import veldenia.ambi.model.ConditionalScene;
import veldenia.ambi.model.ConflictState;
import veldenia.ambi.model.ControlAction;
import veldenia.ambi.model.ControlActionType;
import veldenia.ambi.model.ControlNode;
import veldenia.ambi.model.ControlOption;
import veldenia.ambi.model.ControlPoint;
import veldenia.ambi.model.ControlSettings;
import veldenia.ambi.model.DaylightMode;
import veldenia.ambi.model.DaySchedule;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.Graph;
import veldenia.ambi.model.ManualControlBehaviour;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkSettings;
import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.ParameterDirection;
import veldenia.ambi.model.PassiveUnitConfigFlag;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.model.Scene;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneCondition;
import veldenia.ambi.model.SceneEvent;
import veldenia.ambi.model.SceneMember;
import veldenia.ambi.model.SceneRef;
import veldenia.ambi.model.SmartSwitch;
import veldenia.ambi.model.State;
import veldenia.ambi.model.SwitchConfig;
import veldenia.ambi.model.TimeWeekday;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitStartupMode;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConfiguration {
    /**
     * Network generation the last rebuild ran against; rebuild compares it with the current one to
     * decide between keeping entries (marked deleted) and clearing the table. The starting value 0
     * counts as keep.
     */
    private int generation;
    /**
     * Entries keyed by their type value (a group value OR'd with an id); also the monitor held by
     * sync, markDirty and onGatewayOpened.
     */
    private final Hashtable<Integer, Entry> entries;
    private ConflictState conflictState;
    /**
     * Set by markDirty; syncEntries rebuilds first when it is set or the table is empty.
     */
    private boolean rebuildNeeded;
    /**
     * True only after a notification list ended with its zero terminator; cleared when an entry is
     * sent, on reset and on gateway open. syncEntries sends nothing while it is false.
     */
    private boolean readyToSync;
    /**
     * Highest generation seen in any notification since the last onGatewayOpened.
     */
    private int maxGeneration;
    /**
     * Fraction of getCapacity the serialized entries would take, computed at the end of rebuild.
     */
    private float load;
    protected final Network2 network;
    /**
     * Notification buffers queued by enqueueNotify and drained in syncEntries, both under this
     * list's own lock.
     */
    private final List<DataReader> pendingNotifies;

    /**
     * The conflict state starts unknown and readyToSync false, so nothing is sent before a
     * complete gateway notification arrives.
     */
    public NetworkConfiguration(Network2 gateway) {
        conflictState = ConflictState.ConflictStateUnknown;
        this.network = gateway;
        this.generation = 0;
        this.entries = new Hashtable<>(32);
        this.pendingNotifies = new ArrayList();
    }

    /**
     * Returns the entry for a type, creating it on first use. A new entry has revision 0 and is
     * deleted on both sides, so it neither needs sync nor counts as a conflict until a builder or
     * a notification fills it; its generation is the network's current one.
     */
    private Entry getEntry(int type) {
        Entry entry = this.entries.get(Integer.valueOf(type));
        if (entry != null) {
            return entry;
        }
        Entry created = new Entry();
        created.generation = this.network.getGeneration();
        created.type = type;
        created.gatewayDeleted = true;
        created.deleted = true;
        this.entries.put(Integer.valueOf(type), created);
        return created;
    }

    /**
     * Stores the profile's own serialized bytes under the circadian group plus the profile id,
     * when its revision or the generation moved.
     */
    private void buildCircadian(CircadianProfile circadianProfile) {
        Entry entryForUpdate = getEntryForUpdate(ConfigTypeGroup.ConfigTypeCircadian.getValue() | circadianProfile.getId(), circadianProfile.getRevision());
        if (entryForUpdate == null) {
            return;
        }
        entryForUpdate.data = circadianProfile.toBytes();
    }

    /**
     * Layout: a leading byte 1, the unit ids from writeUnitIds, a zero byte, the condition count,
     * then per condition the time bits as an int, the fade time as a short, a reference count and
     * per reference the scene id and level. All counts are single bytes.
     */
    private void buildConditional(ConditionalScene conditionalScene) {
        Entry entryForUpdate = getEntryForUpdate(ConfigTypeGroup.ConfigTypeConditional.getValue() | conditionalScene.getSceneId(), conditionalScene.getRevision());
        if (entryForUpdate == null) {
            return;
        }
        try {
            ByteWriter byteWriter = new ByteWriter(64);
            byteWriter.writeByte(1);
            writeUnitIds(conditionalScene, byteWriter);
            byteWriter.writeByte(0);
            List<SceneCondition> conditions = conditionalScene.getConditions();
            byteWriter.writeByte(conditions.size());
            for (SceneCondition sceneCondition : conditions) {
                byteWriter.writeInt(sceneCondition.getTime().toBits());
                byteWriter.writeShort(sceneCondition.getFadeTime());
                List<SceneRef> sceneRefs = sceneCondition.getConditionList();
                byteWriter.writeByte(sceneRefs.size());
                for (SceneRef sceneRef : sceneRefs) {
                    // A reference without a scene writes id 0; the level is scaled from 0..1 to
                    // 0..255 with rounding, e.g. 0.5 gives round(127.5) = 128.
                    byteWriter.writeByte(sceneRef.getScene() != null ? sceneRef.getScene().getSceneId() : 0);
                    byteWriter.writeByte(Math.round(sceneRef.getLevel() * 255.0f));
                }
            }
            entryForUpdate.data = byteWriter.toByteArray();
        } catch (Exception e2) {
            CasaLog.error(this + "buildConditional " + e2, e2);
        }
    }

    /**
     * Writes the action type byte, then a target count and ids. A unit or group target writes
     * count 1 and its id; otherwise the node's scenes are written as a count and their ids and the
     * method returns early. A null node writes type 0 and count 0.
     */
    private void writeControlAction(ControlNode controlNode, ByteWriter byteWriter) throws IOException {
        int value;
        if (controlNode == null) {
            byteWriter.writeByte(0);
            value = 0;
        } else {
            byteWriter.writeByte(controlNode.getType().ordinal());
            if (controlNode.getUnit() != null) {
                byteWriter.writeByte(1);
                value = controlNode.getUnit().getDeviceId();
            } else if (controlNode.getGroup() == null) {
                byteWriter.writeByte(controlNode.getScenes().size());
                for (Scene2 scene : controlNode.getScenes()) {
                    byteWriter.writeByte(scene.getSceneId());
                }
                return;
            } else {
                byteWriter.writeByte(1);
                value = controlNode.getGroup().getGroupId();
            }
        }
        byteWriter.writeByte(value);
    }

    /**
     * Layout: version byte, unit ids, a flag byte, the colour state count, then per state the
     * scene id, the level when the version is 2, and the duration as a short. The version follows
     * the current firmware protocol, so each state record gains the level byte once conditional
     * scenes are supported.
     */
    private void buildAnimation(AnimationScene animationScene) {
        Entry entryForUpdate = getEntryForUpdate(ConfigTypeGroup.ConfigTypeAnimation.getValue() | animationScene.getSceneId(), animationScene.getRevision());
        if (entryForUpdate == null) {
            return;
        }
        try {
            ByteWriter byteWriter = new ByteWriter(64);
            int version = FirmwareProtocol.getCurrentValue() >= FirmwareProtocol.ProtocolVersionWithConditional.getValue() ? 2 : 1;
            byteWriter.writeByte(version);
            writeUnitIds(animationScene, byteWriter);
            // Animated scenes get the repeat flag even when also dimmable; otherwise dimmable
            // scenes get stay-on and the rest 0.
            byteWriter.writeByte(animationScene.isAnimated() ? AnimationFlag.AnimationFlagRepeat.getFlag() : !animationScene.isDimmable() ? 0 : AnimationFlag.AnimationFlagStayOn.getFlag());
            List<SceneRef> colorStates = animationScene.getColorStates();
            byteWriter.writeByte(colorStates.size());
            for (SceneRef sceneRef : colorStates) {
                byteWriter.writeByte(sceneRef.getScene() != null ? sceneRef.getScene().getSceneId() : 0);
                if (version >= 2) {
                    byteWriter.writeByte(Math.round(sceneRef.getLevel() * 255.0f));
                }
                byteWriter.writeShort(sceneRef.getDuration());
            }
            entryForUpdate.data = byteWriter.toByteArray();
        } catch (Exception e) {
            CasaLog.error(this + "buildAnimation " + e, e);
        }
    }

    /**
     * Timer entries use the event's own encoding; the network's protocol version chooses between
     * the current and the legacy form.
     */
    private void buildTimer(SceneEvent sceneEvent) {
        Entry entryForUpdate = getEntryForUpdate(ConfigTypeGroup.ConfigTypeTimer.getValue() | sceneEvent.getId(), sceneEvent.getRevision());
        if (entryForUpdate == null) {
            return;
        }
        if (this.network.getProtocolVersion() >= FirmwareProtocol.ProtocolVersion3.getValue()) {
            entryForUpdate.data = sceneEvent.toEntry();
        } else {
            entryForUpdate.data = sceneEvent.toLegacyEntry();
        }
    }

    /**
     * Writes a count byte followed by one device id byte per unit; shared by conditional and
     * animation entries.
     */
    private void writeUnitIds(Scene2 scene, ByteWriter byteWriter) throws IOException {
        List<Unit> units = scene.getUnits();
        byteWriter.writeByte(units.size());
        for (Unit fixtureInstance : units) {
            byteWriter.writeByte(fixtureInstance.getDeviceId());
        }
    }

    /**
     * Six bytes per weekday: start and end as bytes, then the day and night timeouts as unsigned
     * 16-bit values.
     */
    private void writeRangeSettings(ByteWriter byteWriter, DaySchedule daySchedule) throws IOException {
        byteWriter.writeByte(daySchedule.getDayStart());
        byteWriter.writeByte(daySchedule.getDayEnd());
        byteWriter.writeUInt16(daySchedule.getDayTimeout());
        byteWriter.writeUInt16(daySchedule.getNightTimeout());
    }

    void setReadyToSync(boolean z) {
        this.readyToSync = z;
        CasaLog.debug(this + " setReadyToSync " + z);
    }

    /**
     * Format: a varint generation, then pairs of a varint entry type and a varint holding the
     * revision shifted left by one with the deleted flag in bit 0, up to a zero type; e.g. 11
     * decodes as revision 5, deleted. Each pair updates the gateway side of the entry. An entry
     * with no local revision (0) adopts the gateway's revision and deleted flag, leaving only the
     * generations to decide between them.
     */
    private void parseNotify(DataReader dataReader) {
        CasaLog.debug(this + "parseNotify " + UiUtils.toHex(dataReader.getBuffer()));
        try {
            int notifyGeneration = dataReader.readVarint32();
            if (notifyGeneration > this.maxGeneration) {
                this.maxGeneration = notifyGeneration;
            }
            // If the buffer ends before a zero type, finishParse is not called, so the conflict
            // state and readyToSync stay as they were.
            while (dataReader.available() > 0) {
                int entryType = dataReader.readVarint32();
                // a zero type terminates the list of entries
                if (entryType == 0) {
                    finishParse();
                    return;
                }
                int revisionAndDeleted = dataReader.readVarint32();
                // getEntry creates entries for types the local model lacks, so gateway-only
                // entries also appear in the table.
                Entry entry = getEntry(entryType);
                entry.gatewayGeneration = notifyGeneration;
                entry.gatewayRevision = revisionAndDeleted >> 1;
                boolean z = true;
                if ((revisionAndDeleted & 1) != 1) {
                    z = false;
                }
                entry.gatewayDeleted = z;
                if (entry.revision == 0) {
                    entry.revision = entry.gatewayRevision;
                    entry.deleted = entry.gatewayDeleted;
                }
                CasaLog.debug("parsed: " + entry);
            }
        } catch (Exception e) {
            // A malformed buffer is logged and its remainder dropped; entries parsed before the
            // failure keep their new gateway values.
            CasaLog.error(this + "parseNotify " + e, e);
        }
    }

    /**
     * Conflict means at least one entry's gateway version exceeds its local one (needsUpload).
     * Every entry is checked so each conflicting one is logged, and the result replaces any
     * earlier state, including Unknown.
     */
    private void updateConflictState() {
        Iterator<Entry> it = this.entries.values().iterator();
        boolean z = false;
        while (it.hasNext()) {
            Entry next = it.next();
            if (next.needsUpload()) {
                CasaLog.debug(this + " conflict: entry: " + next);
                z = true;
            }
        }
        this.conflictState = !z ? ConflictState.ConflictStateNo : ConflictState.ConflictStateYes;
    }

    /**
     * One sync step, run by sync under the entries lock; nothing happens while the network is
     * updating. The rebuild comes first, so a rebuild that clears the table cannot discard freshly
     * parsed gateway values; then queued notifications are parsed, which may set readyToSync
     * through finishParse; only then is sending considered.
     */
    private void syncEntries() {
        if (this.network.isUpdating()) {
            return;
        }
        if (this.rebuildNeeded || this.entries.size() == 0) {
            this.rebuildNeeded = false;
            CasaLog.debug(this + " rebuild needed");
            rebuild();
        }
        // Holding the list lock keeps enqueueNotify from adding between parsing and clear, so no
        // queued buffer is dropped unparsed.
        synchronized (this.pendingNotifies) {
            Iterator<DataReader> it = this.pendingNotifies.iterator();
            while (it.hasNext()) {
                parseNotify(it.next());
            }
            this.pendingNotifies.clear();
        }
        if (!this.readyToSync) {
            return;
        }
        // While the gateway holds newer versions than the app, no entry is sent, so local entries
        // cannot overwrite them.
        if (getConflictState() == ConflictState.ConflictStateYes) {
            return;
        }
        BluetoothGateway gateway = this.network.getGatewayManager().getBluetoothGateway();
        // Sending needs the gateway's Bluetooth device (isBusy: one is known, as its other callers
        // read it) and no required client update.
        if (gateway != null && gateway.getDevice().isBusy() && gateway.getConnector().getClientUpdateState() != ClientUpdateState.ClientUpdateRequired) {
            // At most one entry is sent per call: lastSent is stamped so needsSync skips it for 5
            // seconds and readyToSync goes false. Table iteration order decides which due entry
            // goes first.
            Iterator<Entry> it2 = this.entries.values().iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                Entry next = it2.next();
                if (next.needsSync(this.network)) {
                    CasaLog.debug(this + "BT SYNC: " + next);
                    next.lastSent = System.currentTimeMillis();
                    setReadyToSync(false);
                    gateway.sendConfigEntry(next, new ConfigUpdateCallback(this, next, gateway));
                    break;
                }
            }
            // readyToSync still true means nothing was sent, so the network moves on to its next
            // queued callback.
            if (this.readyToSync) {
                this.network.runNextCallback();
            }
        }
    }

    /**
     * Runs when a notification list ends: recomputes the conflict state from the new gateway
     * values, then allows sending.
     */
    private void finishParse() {
        updateConflictState();
        setReadyToSync(true);
    }

    /**
     * Diagnostic dump of every entry with its local and gateway version fields, using the short
     * keys from Entry.toJson.
     */
    public JSONArray toJson() {
        JSONArray jSONArray = new JSONArray();
        for (Entry entry : this.entries.values()) {
            jSONArray.put(entry.toJson());
        }
        return jSONArray;
    }

    /**
     * Writes a three-byte unit reference: device id, then the index and length of the fixture's
     * lux control, or two zeros when it has none. buildUnit uses it for a linked unit in the
     * extras.
     */
    protected void writeUnitHeader(Unit unit, ByteWriter byteWriter) throws IOException {
        int i;
        byteWriter.writeByte(unit.getDeviceId());
        FixtureControl luxControl = unit.getFixture().getLuxControl();
        if (luxControl != null) {
            byteWriter.writeByte(luxControl.getIndex());
            i = luxControl.getLength();
        } else {
            byteWriter.writeByte(0);
            i = 0;
        }
        byteWriter.writeByte(i);
    }

    /**
     * Gate used by every builder. It clears the deleted flag even when it returns null, which is
     * how rebuild tells model objects that still exist from vanished ones. Otherwise it stamps the
     * new revision and current generation and hands the entry back to be filled. Example: an entry
     * at generation 3, revision 7 with data is skipped for revision 7 at generation 3 but returned
     * for revision 8.
     */
    protected Entry getEntryForUpdate(int type, int revision) {
        Entry entry = getEntry(type);
        entry.deleted = false;
        // already up to date for this generation and revision
        if (entry.generation >= this.network.getGeneration() && entry.revision >= revision && entry.data != null) {
            return null;
        }
        entry.revision = revision;
        entry.generation = this.network.getGeneration();
        return entry;
    }

    /**
     * Parsing waits until the next syncEntries, which works through the queue in arrival order.
     */
    public void enqueueNotify(DataReader dataReader) {
        synchronized (this.pendingNotifies) {
            this.pendingNotifies.add(dataReader);
        }
    }

    /**
     * Passive units get a fixed layout: a leading byte 2, a flag byte, a button count of 4 with an
     * action ordinal and target id per button, three zero bytes, an option byte, the address and
     * key when a security key exists, then a control record for each button whose action code
     * addresses a unit element. Suppressed units get no entry, so rebuild leaves any earlier one
     * deleted.
     */
    protected void buildPassiveUnit(Unit unit) {
        int flags;
        if (unit.isSuppressed()) {
            return;
        }
        Entry entryForUpdate = getEntryForUpdate(ConfigTypeGroup.ConfigTypePassiveUnit.getValue() | unit.getDeviceId(), unit.getRevision());
        if (entryForUpdate == null) {
            return;
        }
        try {
            SwitchConfig switchConfig = unit.getSwitchConfig();
            ByteWriter byteWriter = new ByteWriter(15);
            byteWriter.writeByte(2);
            int options = 0;
            // Without a switch config every button writes action 0 and target 0, and the option
            // byte stays 0.
            if (switchConfig == null || !switchConfig.isExclusiveScenes()) {
                flags = 0;
            } else {
                flags = 0 | PassiveUnitConfigFlag.PassiveUnitConfigFlagExclusiveScenes.getBit();
            }
            // For profile fixtures the flag byte also carries a key-present bit and the unit
            // subtype ordinal shifted left by two.
            if (unit.getFixture().isProfileFixtureId()) {
                if (unit.getSecurityKey() != null) {
                    flags |= PassiveUnitConfigFlag.PassiveUnitConfigFlagDolphin.getBit();
                }
                flags |= unit.getSubtype().ordinal() << 2;
            }
            // The vertical orientation bit depends only on whether the fixture's vendor id equals
            // the variant code compared here.
            byteWriter.writeByte(flags | (unit.getFixture().getVendorId() == DeviceVariants.Variant.Occhio.getCode() ? PassiveUnitConfigFlag.PassiveUnitConfigFlagVerticalInverted : PassiveUnitConfigFlag.PassiveUnitConfigFlagVerticalNormal).getBit());
            byteWriter.writeByte(4);
            for (int button = 0; button < 4; button++) {
                ButtonAssignment assignment = switchConfig != null ? switchConfig.findButton(button, false) : null;
                byteWriter.writeByte((assignment == null || assignment.getAction() == null) ? 0 : assignment.getAction().ordinal());
                byteWriter.writeByte(assignment != null ? assignment.getTargetId() : 0);
            }
            byteWriter.writeByte(0);
            byteWriter.writeByte(0);
            byteWriter.writeByte(0);
            if (switchConfig != null) {
                // Bit 0 is long-press all-off and bit 1 toggle-disabled; both set gives 3.
                options = (0 | (switchConfig.isLongPressAllOff() ? 1 : 0)) | (switchConfig.isToggleDisabled() ? 2 : 0);
            }
            byteWriter.writeByte(options);
            if (unit.getSecurityKey() != null) {
                unit.getAddress().write(byteWriter);
                byteWriter.write(UiUtils.toByteArray(unit.getSecurityKey()));
            }
            // Buttons run in the same order as the first loop, so control records follow button
            // order; buttons without a unit-element action add nothing. A target that isn't a unit
            // or has no fixture still writes a record for a null control.
            for (int button = 0; button < 4; button++) {
                ButtonAssignment assignment = switchConfig != null ? switchConfig.findButton(button, false) : null;
                if (assignment != null && assignment.getActionCode().isUnitElement()) {
                    Unit target = assignment.getTarget() instanceof Unit ? (Unit) assignment.getTarget() : null;
                    ControlAction.writeControl(target != null && target.getFixture() != null ? target.getFixture().findControlByIndex(assignment.getActionCode().getIndex()) : null, byteWriter, false);
                }
            }
            entryForUpdate.data = byteWriter.toByteArray();
        } catch (Exception e) {
            CasaLog.error(this + "buildSwitch " + e, e);
        }
    }

    /**
     * Builds up to two general entries from the network settings, both versioned by the settings
     * revision, so any settings change rewrites both. The beacon entry needs a beacon; the
     * control-options entry needs control settings and a protocol that supports it.
     */
    protected void buildGeneralSettings() {
        NetworkSettings settings = this.network.getOrCreateSettings();
        Beacon beacon = settings.getBeacon();
        if (beacon != null) {
            Entry entryForUpdate = getEntryForUpdate(ConfigTypeGroup.ConfigTypeGeneral.getValue() | ConfigSubType.ConfigTypeGeneralBeacon.getValue(), settings.getRevision());
            if (entryForUpdate != null) {
                ByteWriter byteWriter = new ByteWriter(32);
                try {
                    byteWriter.writeByte(2);
                    byteWriter.writeByte(beacon.isEnabled() ? 1 : 0);
                    byteWriter.write(beacon.getUuidBytes());
                    byteWriter.writeShort(beacon.getMajor());
                    byteWriter.writeShort(beacon.getMinor());
                    byteWriter.writeByte(beacon.getMeasuredPower());
                    byteWriter.writeByte(beacon.getTxPower().ordinal());
                } catch (IOException e) {
                    CasaLog.error(this + " buildGeneralSettings " + e, e);
                }
                entryForUpdate.data = byteWriter.toByteArray();
            }
        }
        if (this.network.getProtocolVersion() >= FirmwareProtocol.ProtocolVersionWithControlOptions.getValue()) {
            ControlSettings control = settings.getControl();
            if (control != null) {
                Entry entryForUpdate2 = getEntryForUpdate(ConfigTypeGroup.ConfigTypeGeneral.getValue() | ConfigSubType.ConfigTypeGeneralControlOptions.getValue(), settings.getRevision());
                if (entryForUpdate2 != null) {
                    ByteWriter byteWriter2 = new ByteWriter(32);
                    // Combines the enabled, timers-after-startup and last-levels bits with the
                    // behaviour ordinal, masked and shifted into its own field; mask and offset
                    // come from ControlOption.
                    int value = control.getEnabled() ? 0 | ControlOption.ControlOptionsEnabled.getValue() : 0;
                    if (control.getActivateTimersAfterStartup()) {
                        value |= ControlOption.ControlOptionsActivateTimersAfterStartup.getValue();
                    }
                    ManualControlBehaviour behaviour = control.getBehaviour();
                    if (behaviour != null) {
                        value |= (behaviour.ordinal() & ControlOption.ControlOptionsManualControlBehaviourMask.getValue()) << ControlOption.ControlOptionsManualControlBehaviourOffset.getValue();
                    }
                    if (control.getUseLastLevels()) {
                        value |= ControlOption.ControlOptionsUseLastLevels.getValue();
                    }
                    try {
                        // After the leading byte and the option byte come four 16-bit durations,
                        // then the range settings of each TimeWeekday value in enum order.
                        byteWriter2.writeByte(1);
                        byteWriter2.writeByte(value);
                        byteWriter2.writeUInt16(control.getStartupDuration());
                        byteWriter2.writeUInt16(control.getTapDuration());
                        byteWriter2.writeUInt16(control.getDimDuration());
                        byteWriter2.writeUInt16(control.getFadeout());
                        for (TimeWeekday timeWeekday : TimeWeekday.values()) {
                            writeRangeSettings(byteWriter2, control.getWeekdaySettings(timeWeekday));
                        }
                    } catch (IOException e2) {
                        CasaLog.error(this + " buildGeneralSettings " + e2, e2);
                    }
                    entryForUpdate2.data = byteWriter2.toByteArray();
                    CasaLog.debug(this + " buildGeneralSettings control options " + UiUtils.toHex(entryForUpdate2.data));
                }
            }
        }
    }

    /**
     * Builds the entry for a mains-powered unit; suppressed units and those with a positive
     * getHueId are skipped. The payload has a fixed header and default state, a reserved 16-bit
     * feature word, then optional sections in a fixed order, each setting its bit in that word,
     * which is patched in at the end. A section's presence is recorded only in that word, so
     * writes and bits have to change together.
     */
    protected void buildUnit(Unit unit) {
        if (!unit.isSuppressed() && unit.getHueId() <= 0) {
            Entry entryForUpdate = getEntryForUpdate(ConfigTypeGroup.ConfigTypeUnit.getValue() | unit.getDeviceId(), unit.getRevision());
            if (entryForUpdate == null) {
                return;
            }
            try {
                Fixture fixture = unit.getFixture();
                int fixtureVersion = fixture.getIndex();
                ByteWriter byteWriter = new ByteWriter(64);
                // Header: a leading byte 5, the fixture id as unsigned 16 bits, the fixture index,
                // the group id, then the first mode's effective state, so getModes must not be
                // empty.
                byteWriter.writeByte(5);
                byteWriter.writeUInt16(fixture.getId());
                byteWriter.writeByte(fixtureVersion);
                byteWriter.writeByte(unit.getGroupId());
                unit.getModes().get(0).getEffectiveState().writeTo(byteWriter);
                // placeholder for the feature flags, filled in at the end
                int count = byteWriter.getCount();
                byteWriter.writeShort(0);
                int features = 0;
                int modeIndex = 0;
                // modes 1..3 after the default mode are written if they take part in the cycle
                for (Scene scene : unit.getModes()) {
                    if (modeIndex == 0) {
                        modeIndex++;
                    } else if (modeIndex < 4) {
                        if (scene.isCycle()) {
                            // Mode 1 sets 1, mode 2 sets 2, mode 3 sets 4, matching
                            // UnitFeatureMode1..3; e.g. modes 1 and 3 in the cycle give 5 and
                            // write two states in that order. Modes after the fourth are never
                            // written since modeIndex stops at 4.
                            features |= 1 << (modeIndex - 1);
                            scene.getEffectiveState().writeTo(byteWriter);
                        }
                        modeIndex++;
                    }
                }
                // Older protocols carry the first push button and the smart-switch fade time
                // inline; without a smart switch a default one of type None supplies the fade
                // time, so the triggers bit is always set here.
                if (this.network.getProtocolVersion() < FirmwareProtocol.ProtocolVersion3.getValue()) {
                    if (fixture.hasPushButton()) {
                        features |= UnitFeature.UnitFeaturePushButton.getFlag();
                        writeControlAction(unit.getPushButton(0), byteWriter);
                    }
                    SmartSwitch smartSwitch = unit.getSmartSwitch();
                    if (smartSwitch == null) {
                        smartSwitch = new SmartSwitch(unit, ControlActionType.ControlActionTypeNone);
                    }
                    features |= UnitFeature.UnitFeatureTriggers.getFlag();
                    byteWriter.writeVarint(smartSwitch.getFadeTime());
                }
                Beacon beacon = unit.getBeacon();
                // Major and minor are written only when positive and measured power only when
                // nonzero, each with its bit, so zero values are left out entirely.
                if (beacon != null) {
                    if (beacon.isEnabled()) {
                        features |= UnitFeature.UnitFeatureBeaconEnabled.getFlag();
                    }
                    if (beacon.getMajor() > 0) {
                        features |= UnitFeature.UnitFeatureBeaconMajor.getFlag();
                        byteWriter.writeShort(beacon.getMajor());
                    }
                    if (beacon.getMinor() > 0) {
                        features |= UnitFeature.UnitFeatureBeaconMinor.getFlag();
                        byteWriter.writeShort(beacon.getMinor());
                    }
                    if (beacon.getMeasuredPower() != 0) {
                        features |= UnitFeature.UnitFeatureBeaconMeasuredPower.getFlag();
                        byteWriter.writeByte(beacon.getMeasuredPower());
                    }
                }
                if (fixture.hasParameters()) {
                    // The parameter count byte is written with the first write-direction parameter
                    // and patched at parameterCountOffset afterwards. With none, neither the byte
                    // nor the flag appears.
                    int parameterCountOffset = byteWriter.getCount();
                    Iterator<Parameter> it = fixture.getParameters().iterator();
                    int parameterCount = 0;
                    while (it.hasNext()) {
                        Parameter next = it.next();
                        if (next.getDirection() == ParameterDirection.ParameterDirectionWrite) {
                            String parameterValue = unit.getParameterValue(next);
                            if (parameterCount == 0) {
                                byteWriter.writeByte(0);
                            }
                            // Each write-direction parameter becomes its tag, the encoded state
                            // length and the encoded bytes; other parameters are skipped.
                            byteWriter.writeByte(next.getTag());
                            State encode = next.encode(parameterValue);
                            byteWriter.writeByte(encode.size());
                            encode.writeTo(byteWriter);
                            parameterCount++;
                        }
                    }
                    if (parameterCount > 0) {
                        byteWriter.writeByteAt(parameterCount, parameterCountOffset);
                        features |= UnitFeature.UnitFeatureParameters.getFlag();
                    }
                }
                // Dim levels are always written with the dim-config bit set; levels 0..1 scale to
                // 0..255, e.g. 0.1 gives round(25.5) = 26.
                byteWriter.writeByte(Math.round(unit.getMinOnLevel() * 255.0f));
                byteWriter.writeByte(Math.round(unit.getMinLevel() * 255.0f));
                byteWriter.writeByte(Math.round(unit.getMaxLevel() * 255.0f));
                int flag = features | UnitFeature.UnitFeatureDimConfig.getFlag();
                // The transmit power byte comes after the dim levels, apart from the earlier
                // beacon block, and only when the beacon defines a power.
                if (beacon != null && beacon.getTxPower() != BeaconTxPower.BeaconTxPowerUndefined) {
                    flag |= UnitFeature.UnitFeatureBeaconTxPower.getFlag();
                    byteWriter.writeByte(beacon.getTxPower().ordinal());
                }
                // Protocol 3 and later collect the remaining sections in a separate buffer,
                // because their 16-bit extra-feature word must precede them and is known only
                // after all of them are decided.
                if (this.network.getProtocolVersion() >= FirmwareProtocol.ProtocolVersion3.getValue()) {
                    flag |= UnitFeature.UnitFeatureExtras.getFlag();
                    ByteWriter extras = new ByteWriter(32);
                    ManualControlBehaviour behaviour = unit.getBehaviour();
                    // The behaviour ordinal is masked to three bits and shifted left by four, e.g.
                    // ordinal 2 gives 32.
                    int extraFeatures = behaviour != null ? (behaviour.ordinal() & UnitExtraFeature.UnitExtraFeatureManualControlBehaviourMask.getFlag()) << UnitExtraFeature.UnitExtraFeatureManualControlBehaviourOffset.getFlag() : 0;
                    ControlAction smartSwitch2 = unit.getSmartSwitch();
                    ControlAction presenceSensorOrCreate = unit.getPresenceSensorOrCreate();
                    if (fixture.hasSmartSwitch() && smartSwitch2 != null) {
                        extraFeatures |= UnitExtraFeature.UnitExtraFeatureSmartSwitch.getFlag();
                        extras.write(smartSwitch2.toBinary());
                    }
                    if (fixture.hasPushButton()) {
                        extraFeatures |= UnitExtraFeature.UnitExtraFeaturePushButtons.getFlag();
                        // At most four push buttons are written, preceded by that count.
                        int min = Math.min(4, fixture.getPushButtonCount());
                        extras.writeByte(min);
                        for (int button = 0; button < min; button++) {
                            extras.write(unit.getPushButton(button).toBinary());
                        }
                    }
                    if (fixture.hasPresenceSensor() && presenceSensorOrCreate != null) {
                        extraFeatures |= UnitExtraFeature.UnitExtraFeaturePresenceSensor.getFlag();
                        extras.write(presenceSensorOrCreate.toBinary());
                    }
                    if (unit.getStartupMode() == UnitStartupMode.UnitStartupModeLast) {
                        extraFeatures |= UnitExtraFeature.UnitExtraFeatureRestoreLastState.getFlag();
                    }
                    if (fixture.getLuxControl() != null) {
                        extraFeatures |= UnitExtraFeature.UnitExtraFeatureDaylightSensor.getFlag();
                        extras.write(unit.getDaylight().toBytes());
                    }
                    Unit linkedUnit = unit.getLinkedUnit();
                    if (linkedUnit != null) {
                        extraFeatures |= UnitExtraFeature.UnitExtraFeatureLinkedSensor.getFlag();
                        writeUnitHeader(linkedUnit, extras);
                    }
                    if (unit.getTimeout() > 0) {
                        extraFeatures |= UnitExtraFeature.UnitExtraFeatureManualControlTimeout.getFlag();
                        extras.writeUInt16(unit.getTimeout());
                    }
                    // A gain below 100 is sent as a byte scaled by 2.55 and truncated, e.g. 50
                    // gives 127; 100 or more leaves the section out.
                    if (unit.getGain() < 100.0f) {
                        extraFeatures |= UnitExtraFeature.UnitExtraFeatureDaylightGain.getFlag();
                        extras.writeByte((int) (unit.getGain() * 2.55d));
                    }
                    if (unit.getFixture().hasRotarySwitch()) {
                        extraFeatures |= UnitExtraFeature.UnitExtraFeatureRotarySwitch.getFlag();
                        extras.write(unit.getRotarySwitchOrCreate().toBinary());
                    }
                    if (unit.isPushButtonToggleDisabled()) {
                        extraFeatures |= UnitExtraFeature.UnitExtraFeaturePushButtonToggleDisabled.getFlag();
                    }
                    byteWriter.writeUInt16(extraFeatures);
                    byteWriter.append(extras);
                } else {
                    // Without extras, push buttons 2 to 4 are written only when the fixture has at
                    // least that many, each with its own feature bit, followed by an empty 16-bit
                    // field.
                    int pushButtonCount = fixture.getPushButtonCount();
                    if (pushButtonCount >= 2) {
                        flag |= UnitFeature.UnitFeaturePushButton2.getFlag();
                        writeControlAction(unit.getPushButton(1), byteWriter);
                        if (pushButtonCount >= 3) {
                            flag |= UnitFeature.UnitFeaturePushButton3.getFlag();
                            writeControlAction(unit.getPushButton(2), byteWriter);
                        }
                        if (pushButtonCount >= 4) {
                            flag |= UnitFeature.UnitFeaturePushButton4.getFlag();
                            writeControlAction(unit.getPushButton(3), byteWriter);
                        }
                    }
                    byteWriter.writeUInt16(0);
                }
                // Fills the two bytes reserved after the default state with the final feature
                // word.
                byteWriter.writeShortAt(flag, count);
                entryForUpdate.data = byteWriter.toByteArray();
            } catch (Exception e) {
                CasaLog.error(this + "buildUnit " + e, e);
            }
        }
    }

    public boolean hasConflict() {
        return getConflictState() == ConflictState.ConflictStateYes;
    }

    public ConflictState getConflictState() {
        return this.conflictState;
    }

    public float getLoad() {
        return this.load;
    }

    public int getMaxGeneration() {
        return this.maxGeneration;
    }

    /**
     * Only flags the rebuild; it runs at the next syncEntries, so several model changes share one
     * rebuild.
     */
    public void markDirty() {
        synchronized (this.entries) {
            this.rebuildNeeded = true;
        }
    }

    /**
     * Forgets the conflict result and stops sending until a notification list completes again;
     * unlike onGatewayOpened, it keeps the per-entry gateway values.
     */
    public void reset() {
        this.conflictState = ConflictState.ConflictStateUnknown;
        setReadyToSync(false);
    }

    /**
     * After the gateway opens, its view is unknown: each entry's gateway side drops to generation
     * 0, revision 0, deleted, so any live local entry outranks it, yet sending still waits for a
     * complete notification list to set readyToSync.
     */
    public void onGatewayOpened() {
        synchronized (this.entries) {
            CasaLog.debug(this + " opened " + this.conflictState);
            setReadyToSync(false);
            this.conflictState = ConflictState.ConflictStateUnknown;
            this.maxGeneration = 0;
            for (Entry entry : this.entries.values()) {
                entry.gatewayRevision = 0;
                entry.gatewayGeneration = 0;
                entry.gatewayDeleted = true;
            }
        }
    }

    /**
     * Entry point for one sync step; the entries lock serialises it with markDirty and
     * onGatewayOpened.
     */
    public void sync() {
        synchronized (this.entries) {
            syncEntries();
        }
    }

    /**
     * Fixed denominator of the load fraction computed in rebuild.
     */
    public int getCapacity() {
        return 16384;
    }

    /**
     * Recreates entries from the model. Existing entries are either kept and marked deleted or
     * dropped, then each builder revives the entries it touches through getEntryForUpdate. Entries
     * no builder touched stay deleted, take the current generation and lose their data; the
     * deleted bit and the current generation make that deletion outrank a live gateway copy of the
     * same revision. Load and conflict state are recomputed last.
     */
    public void rebuild() {
        int i = this.generation;
        // a changed network generation invalidates all entries
        if (i <= 0 || i == this.network.getGeneration()) {
            for (Entry entry : this.entries.values()) {
                entry.deleted = true;
            }
        } else {
            this.entries.clear();
        }
        CasaLog.debug(this + "CONFIG: REBUILD lastGen=" + this.generation + " esize=" + this.entries.size());
        this.generation = this.network.getGeneration();
        for (Unit unit : this.network.getUnitList()) {
            if (unit.getHueId() <= 0) {
                // Battery and special-id fixtures use the passive layout; units with a positive
                // getHueId get no entry.
                if (unit.getFixture().isBatteryType() || unit.getFixture().isSpecialId()) {
                    buildPassiveUnit(unit);
                } else {
                    buildUnit(unit);
                }
            }
        }
        for (Scene2 scene : this.network.getSceneList()) {
            switch (scene.getType2()) {
                case SceneTypeRegular:
                    buildScene((RegularScene) scene);
                    break;
                case SceneTypeAnimation:
                    buildAnimation((AnimationScene) scene);
                    break;
                case SceneTypeConditional:
                    // Conditional scenes are written only for protocols that support them; on
                    // older ones their entries stay deleted.
                    if (this.network.getProtocolVersion() >= FirmwareProtocol.ProtocolVersionWithConditional.getValue()) {
                        buildConditional((ConditionalScene) scene);
                    }
                    break;
                default:
                    break;
            }
        }
        for (SceneEvent sceneEvent : this.network.getEventList()) {
            buildTimer(sceneEvent);
        }
        if (this.network.getProtocolVersion() >= FirmwareProtocol.ProtocolVersionWithCircadian.getValue()) {
            for (CircadianProfile circadianProfile : this.network.getProfiles()) {
                buildCircadian(circadianProfile);
            }
        }
        buildGeneralSettings();
        // Size estimate: a 4-byte base plus each entry's dataSize; e.g. two live entries of 13 and
        // 4 bytes give 4 + 24 + 12 = 40.
        int totalSize = 4;
        for (Entry entry2 : this.entries.values()) {
            if (entry2.deleted) {
                entry2.generation = this.network.getGeneration();
                entry2.data = null;
            }
            totalSize += entry2.dataSize();
        }
        // The fraction exceeds 1 when the estimate is larger than the capacity.
        this.load = (float) totalSize / getCapacity();
        updateConflictState();
    }

    @Override
    public String toString() {
        // Serves as the log prefix of the methods here, hence the trailing ": ".
        return "NetworkConfiguration(" + this.network.name() + ", gen=" + this.network.getGeneration() + ", rev=" + this.network.getRevision() + "): ";
    }

    /**
     * Values of the flag byte written by buildAnimation.
     */
    private enum AnimationFlag {
        AnimationFlagRepeat(1),
        AnimationFlagStayOn(2);
        
        private final int flag;

        private AnimationFlag(int i) {
            this.flag = i;
        }

        int getFlag() {
            return this.flag;
        }
    }

    /**
     * Flag bits of the daylight entry; the graph-type value is a shift amount, not a bit.
     */
    private enum DaylightSceneFlag {
        DaylightSceneFlagGraphTypeOffset(3),
        DaylightSceneUseFullDimRange(64),
        DaylightSceneFlagUseLinked(128);
        
        private final int flag;

        private DaylightSceneFlag(int i) {
            this.flag = i;
        }

        int getFlag() {
            return this.flag;
        }
    }

    /**
     * Bits of the 16-bit feature word patched into unit entries; each announces one optional
     * section of buildUnit, and the mode bits equal 1 << (modeIndex - 1).
     */
    private enum UnitFeature {
        UnitFeatureMode1(1),
        UnitFeatureMode2(2),
        UnitFeatureMode3(4),
        UnitFeaturePushButton(8),
        UnitFeatureTriggers(16),
        UnitFeatureBeaconEnabled(32),
        UnitFeatureBeaconMajor(64),
        UnitFeatureBeaconMinor(128),
        UnitFeatureBeaconMeasuredPower(256),
        UnitFeatureParameters(512),
        UnitFeatureDimConfig(1024),
        UnitFeatureBeaconTxPower(2048),
        UnitFeaturePushButton2(4096),
        UnitFeaturePushButton3(8192),
        UnitFeaturePushButton4(16384),
        UnitFeatureExtras(32768);
        
        private final int flag;

        private UnitFeature(int i) {
            this.flag = i;
        }

        public int getFlag() {
            return this.flag;
        }
    }

    /**
     * Bits of the extra-feature word written for protocol 3 units; the manual control behaviour
     * values are a shift of 4 and a three-bit mask, placing the behaviour in bits 4 to 6 between
     * RestoreLastState (8) and DaylightSensor (128).
     */
    private enum UnitExtraFeature {
        UnitExtraFeatureSmartSwitch(1),
        UnitExtraFeaturePushButtons(2),
        UnitExtraFeaturePresenceSensor(4),
        UnitExtraFeatureRestoreLastState(8),
        UnitExtraFeatureManualControlBehaviourOffset(4),
        UnitExtraFeatureManualControlBehaviourMask(7),
        UnitExtraFeatureDaylightSensor(128),
        UnitExtraFeatureLinkedSensor(256),
        UnitExtraFeatureManualControlTimeout(512),
        UnitExtraFeatureDaylightGain(1024),
        UnitExtraFeatureRotarySwitch(2048),
        UnitExtraFeaturePushButtonToggleDisabled(4096);
        
        private final int flag;

        private UnitExtraFeature(int i) {
            this.flag = i;
        }

        int getFlag() {
            return this.flag;
        }
    }

    /**
     * Layout: a leading byte 3, one record per distinct state, then the priority byte. A record
     * holds a member count patched in afterwards, the state size, the device ids of all members
     * with that state whose getHueId is not positive, and the state bytes. For members A(s1),
     * B(s2), C(s1): [2, size, A, C, s1] then [1, size, B, s2]. Members without state are skipped.
     * The daylight entry is built afterwards whether or not this one changed.
     */
    protected void buildScene(RegularScene regularScene) {
        Entry entryForUpdate = getEntryForUpdate(ConfigTypeGroup.ConfigTypeScene.getValue() | regularScene.getSceneId(), regularScene.getRevision());
        if (entryForUpdate != null) {
            try {
                ByteWriter byteWriter = new ByteWriter(64);
                byteWriter.writeByte(3);
                List<SceneMember> members = regularScene.getMembers();
                // Members already written in an earlier record, so they don't open a record of
                // their own.
                ArrayList arrayList = new ArrayList();
                // members sharing the same state are grouped into one record
                for (SceneMember sceneMember : members) {
                    if (sceneMember.getFixture().getHueId() <= 0 && !arrayList.contains(sceneMember)) {
                        State state = sceneMember.getState();
                        if (state == null) {
                            continue;
                        } else {
                            int count = byteWriter.getCount();
                            byteWriter.writeByte(0);
                            byteWriter.writeByte(state.size());
                            byteWriter.writeByte(sceneMember.getFixture().getDeviceId());
                            int i = 1;
                            // Only members after the current one are scanned, since an earlier
                            // member with the same state would already have claimed this one.
                            for (SceneMember sceneMember2 : members.subList(members.indexOf(sceneMember) + 1, members.size())) {
                                if (sceneMember2.getFixture().getHueId() <= 0 && !arrayList.contains(sceneMember2) && UiUtils.isEqual(sceneMember2.getState(), state)) {
                                    byteWriter.writeByte(sceneMember2.getFixture().getDeviceId());
                                    arrayList.add(sceneMember2);
                                    i++;
                                }
                            }
                            state.writeTo(byteWriter);
                            byteWriter.writeByteAt(i, count);
                        }
                    }
                }
                byteWriter.writeByte(regularScene.getPriority());
                entryForUpdate.data = byteWriter.toByteArray();
            } catch (Exception e) {
                CasaLog.error(this + "buildScene " + e, e);
            }
        }
        buildDaylight(regularScene);
    }

    /**
     * Builds the daylight entry for scenes whose mode isn't None: a leading byte 2, a flag byte
     * with the mode ordinal in the low bits, the graph type ordinal shifted left by 3 and the 64
     * and 128 bits, then mode-specific timing, a zero byte, the brightness, a sensor list and, for
     * open-loop and pass-through, the graph points. The two ordinals stay apart only while each is
     * below 8.
     */
    protected void buildDaylight(Scene2 scene2) {
        if (scene2.getOwner() != DaylightMode.DaylightModeNone) {
            Entry entryForUpdate = getEntryForUpdate(ConfigTypeGroup.ConfigTypeDaylight.getValue() | scene2.getSceneId(), scene2.getRevision());
            if (entryForUpdate != null) {
                try {
                    ByteWriter byteWriter = new ByteWriter(64);
                    int flags = scene2.getOwner().ordinal();
                    if (scene2.isReadOnly()) {
                        flags |= DaylightSceneFlag.DaylightSceneFlagUseLinked.getFlag();
                    }
                    if (scene2.isLocked()) {
                        flags |= DaylightSceneFlag.DaylightSceneUseFullDimRange.getFlag();
                    }
                    if (scene2.getUnitGroup() != null) {
                        flags |= scene2.getUnitGroup().getType().ordinal() << DaylightSceneFlag.DaylightSceneFlagGraphTypeOffset.getFlag();
                    }
                    byteWriter.writeByte(2);
                    byteWriter.writeByte(flags);
                    // Basic mode writes transition and delay durations and a duration byte; the
                    // other modes write the duration, opacity times 10 rounded down, level2 scaled
                    // from percent to 0..255 (e.g. 40 gives 102), and a zero byte.
                    if (scene2.getOwner() == DaylightMode.DaylightModeBasic) {
                        byteWriter.writeDuration(scene2.getTransition());
                        byteWriter.writeDuration(scene2.getDelay());
                        byteWriter.writeByte(scene2.getDurationMs());
                    } else {
                        byteWriter.writeDuration(scene2.getDuration());
                        byteWriter.writeByte((int) Math.floor(scene2.getOpacity() * 10.0f));
                        byteWriter.writeByte(Math.round(scene2.getLevel2() * 2.55f));
                        byteWriter.writeByte(0);
                    }
                    byteWriter.writeByte(0);
                    // Brightness is scaled from percent with rounding, e.g. 100 gives 255.
                    byteWriter.writeByte(Math.round(scene2.getBrightness2() * 2.55f));
                    int pointIndex = 0;
                    // The sensor count is reserved and patched after the loop, since only units
                    // whose fixture has a lux control are listed, each as device id, control index
                    // and length.
                    int count = byteWriter.getCount();
                    byteWriter.writeByte(0);
                    int sensorCount = 0;
                    for (Unit unit : scene2.getFixtures()) {
                        FixtureControl luxControl = unit.getFixture().getLuxControl();
                        if (luxControl != null) {
                            byteWriter.writeByte(unit.getDeviceId());
                            byteWriter.writeByte(luxControl.getIndex());
                            byteWriter.writeByte(luxControl.getLength());
                            sensorCount++;
                        }
                    }
                    byteWriter.writeByteAt(sensorCount, count);
                    // Graph points appear only here: a count, then per point x as unsigned 16 bits
                    // and y scaled by 2.55. Pass-through x values are scaled by 2.55 too, e.g. 100
                    // becomes 255; open-loop x values are only rounded.
                    if (scene2.getOwner() == DaylightMode.DaylightModeOpenLoop || scene2.getOwner() == DaylightMode.DaylightModePassThrough) {
                        Graph unitGroup = scene2.getUnitGroup();
                        int size = unitGroup.size();
                        byteWriter.writeByte(size);
                        while (pointIndex < size) {
                            ControlPoint point = unitGroup.getPoint(pointIndex);
                            float xValue = point.getXValue();
                            if (scene2.getOwner() == DaylightMode.DaylightModePassThrough) {
                                xValue *= 2.55f;
                            }
                            byteWriter.writeUInt16(Math.round(xValue));
                            byteWriter.writeByte(Math.round(point.getYValue() * 2.55f));
                            pointIndex++;
                        }
                    }
                    entryForUpdate.data = byteWriter.toByteArray();
                } catch (Exception e) {
                    CasaLog.error(this + "buildScene " + e, e);
                }
            }
        }
    }

    /**
     * A typed payload piece collected by Entry.addFragment; buildFromFragments writes its type,
     * length and bytes.
     */
    public static class Fragment {
        private ByteWriter buffer;
        private int type;

        public Fragment(int i) {
            this.type = i;
            this.buffer = new ByteWriter(16);
        }

        public ByteWriter getBuffer() {
            return this.buffer;
        }

        public int getType() {
            return this.type;
        }
    }

    /**
     * One configuration record: the local payload and version (generation, revision, deleted) next
     * to the version last reported by the gateway. The packed versions decide both directions:
     * local newer means send, gateway newer means conflict.
     */
    public static class Entry {
        public byte[] data;
        public boolean deleted;
        private boolean gatewayDeleted;
        private int gatewayGeneration;
        private int gatewayRevision;
        public int generation;
        public int revision;
        public int type;
        /**
         * Time of the last send in milliseconds; needsSync waits 5 seconds after it before sending
         * again.
         */
        private long lastSent;
        private List<Fragment> fragments;

        /**
         * Past the role check, an entry is due when it wasn't sent in the last 5000 ms, isn't
         * deleted on both sides and its local version is higher. Example: local generation 3,
         * revision 5, live packs to 196618, gateway revision 4 to 196616, so it is sent.
         */
        private boolean needsSync(Network2 network2) {
            // key store and security options are only sent by an admin
            if ((this.type != (ConfigTypeGroup.ConfigTypeGeneral.getValue() | ConfigSubType.ConfigTypeGeneralKeyStore.getValue()) && this.type != (ConfigTypeGroup.ConfigTypeGeneral.getValue() | ConfigSubType.ConfigTypeGeneralSecurityOptions.getValue())) || network2.isAdmin()) {
                if (System.currentTimeMillis() - this.lastSent < 5000) {
                    return false;
                }
                if (this.deleted && this.gatewayDeleted) {
                    return false;
                }
                if (localVersion() > gatewayVersion()) {
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * A strictly higher gateway version is what updateConflictState counts as a conflict;
         * equal versions or entries deleted on both sides never are.
         */
        private boolean needsUpload() {
            if (this.deleted && this.gatewayDeleted) {
                return false;
            }
            if (gatewayVersion() > localVersion()) {
                return true;
            }
            return false;
        }

        // generation, revision and deleted flag packed into one comparable value
        private int gatewayVersion() {
            return (this.gatewayGeneration << 16) | (this.gatewayRevision << 1) | (this.gatewayDeleted ? 1 : 0);
        }

        /**
         * Generation dominates revision, and at equal revision a deletion outranks a live copy;
         * revisions must stay below 32768 to keep out of the generation bits.
         */
        private int localVersion() {
            return (this.generation << 16) | (this.revision << 1) | (this.deleted ? 1 : 0);
        }

        /**
         * Storage estimate: the payload rounded up to a multiple of 4 plus 8 bytes; deleted or
         * empty entries count only the 8. For example 13 bytes count as 24.
         */
        private int dataSize() {
            int i;
            if (this.deleted || this.data == null) {
                i = 0;
            } else {
                i = ((data.length + 3) / 4) * 4;
            }
            return i + 8;
        }

        /**
         * Starts a fragment of the given type and returns its buffer for the caller to fill;
         * fragments keep their insertion order.
         */
        public ByteWriter addFragment(int i) {
            if (this.fragments == null) {
                this.fragments = new ArrayList();
            }
            Fragment fragment = new Fragment(i);
            this.fragments.add(fragment);
            return fragment.getBuffer();
        }

        /**
         * Concatenates the fragments after a header byte, each as type byte, 16-bit length and
         * payload, in a buffer sized 1 + sum(length + 3). The list is created lazily, so at least
         * one addFragment call must come first; afterwards the fragments are dropped so the next
         * use starts empty.
         */
        public void buildFromFragments(int header) {
            int size = 1;
            for (Fragment fragment : this.fragments) {
                size += fragment.getBuffer().getCount() + 3;
            }
            ByteWriter byteWriter = new ByteWriter(size);
            try {
                byteWriter.writeByte(header);
                for (Fragment fragment2 : this.fragments) {
                    byteWriter.writeByte(fragment2.getType());
                    byteWriter.writeUInt16(fragment2.getBuffer().getCount());
                    byteWriter.append(fragment2.getBuffer());
                }
            } catch (IOException e) {
                CasaLog.error(this + " buildFromFragments: " + e, e);
            }
            this.data = byteWriter.toByteArray();
            this.fragments = null;
        }

        /**
         * Short keys: k is the type, g, r and d the local generation, revision and deleted flag,
         * gg, gr and gd the gateway's.
         */
        JSONObject toJson() {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("k", this.type);
                jSONObject.put("g", this.generation);
                jSONObject.put("r", this.revision);
                jSONObject.put("d", this.deleted);
                jSONObject.put("gg", this.gatewayGeneration);
                jSONObject.put("gr", this.gatewayRevision);
                jSONObject.put("gd", this.gatewayDeleted);
            } catch (JSONException e) {
                CasaLog.error(this + " buildDiagnostics " + e, e);
            }
            return jSONObject;
        }

        @Override
        public String toString() {
            // Splits the type into its group (the bits above the low byte) and its id (the low
            // byte) for logging.
            return "Entry(type=" + ConfigTypeGroup.fromIndex(this.type >> 8) + " id=" + (this.type & 255) + ", gen/gatewayGen=" + this.generation + "/" + this.gatewayGeneration + " rev/gatewayRev=" + this.revision + "/" + this.gatewayRevision + " deleted/gatewayDeleted=" + this.deleted + "/" + this.gatewayDeleted + ", data=" + UiUtils.toHex(this.data);
        }
    }
}
