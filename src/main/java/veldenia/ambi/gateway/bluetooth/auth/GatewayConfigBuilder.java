/*
 * Serializes a network model into keyed binary configuration entries for a gateway: passive units,
 * units, scenes and, on secured networks, extra general settings. Each build method asks the
 * inherited getEntryForUpdate for an entry, keyed by a type-group value OR'd with an id and
 * checked against the item's revision, and writes nothing into that entry when it gets null. Units
 * and passive units are written as numbered fragments whose ids are UnitFragmentType ordinals,
 * then joined by buildFromFragments. Scenes and settings write raw bytes straight into the entry's
 * data. Scene members are grouped first by equal state, then into runs of device ids that are
 * packed as a bitmap when that is shorter.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import veldenia.ambi.gateway.bluetooth.ConfigSubType;
import veldenia.ambi.gateway.bluetooth.ConfigTypeGroup;
import veldenia.ambi.gateway.bluetooth.NetworkConfiguration;
import veldenia.ambi.model.Beacon;
import veldenia.ambi.model.BeaconTxPower;
import veldenia.ambi.model.ControlAction;
import veldenia.ambi.model.ControlActionType;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.KeyStore;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkSettings2;
import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.ParameterDirection;
import veldenia.ambi.model.PassiveUnitConfigFlag;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.model.Scene;
import veldenia.ambi.model.SceneMember;
import veldenia.ambi.model.SensorSettings;
import veldenia.ambi.model.State;
import veldenia.ambi.model.SwitchConfig;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitStartupMode;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Overrides the per-item build hooks of NetworkConfiguration; the inherited network field and
 * Entry type supply the model and receive the output bytes.
 */
public class GatewayConfigBuilder extends NetworkConfiguration {
    /**
     * Bit flags OR'd into the security options byte in buildGeneralSettings; AllowAnyUnpair is the
     * union 1|2|4 = 7 of the three unpair bits and is never set on its own here.
     */
    private enum SecurityOptions {
        SecurityOptionsAllowUnpair(1),
        SecurityOptionsAllowFlickUnpair(2),
        SecurityOptionsAllowAdminUnpair(4),
        SecurityOptionsAllowAnyUnpair(1 | 2 | 4),
        SecurityOptionsAllowUpdates(8),
        SecurityOptionsAlwaysVisible(16);

        private final int flag;

        private SecurityOptions(int f) {
            flag = f;
        }

        int getFlag() {
            return flag;
        }
    }

    /**
     * Values for the 16-bit dim config word. LastState, PushButtonToggleDisabled and BeaconEnabled
     * are single bits, while ManualControlBehaviourOffset is a shift count and
     * ManualControlBehaviourMask a two-bit mask, so Offset sharing the value 1 with LastState does
     * not clash; the behaviour lands in bits 1 and 2.
     */
    private enum DimConfig {
        DimConfigFlagLastState(1),
        DimConfigManualControlBehaviourOffset(1),
        DimConfigManualControlBehaviourMask(3),
        DimConfigPushButtonToggleDisabled(8),
        DimConfigFlagMinMaxEnabled(16),
        DimConfigFlagBeaconEnabled(32),
        DimConfigFlagTransient(127);

        private final int value;

        private DimConfig(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * Fragment ids are these ordinals, as the trailing numbers show, so inserting or reordering
     * constants changes the ids written; button ids are computed as SwitchButton0 + i and mode ids
     * as DefaultMode + i, which relies on those constants staying consecutive.
     */
    private enum UnitFragmentType {
        UnitFragmentNone,                   // 0
        UnitFragmentGeneral,                // 1
        UnitFragmentDefaultMode,            // 2
        UnitFragmentMode1,                  // 3
        UnitFragmentMode2,                  // 4
        UnitFragmentMode3,                  // 5
        UnitFragmentSmartSwitch,            // 6
        UnitFragmentPushButtons,            // 7
        UnitFragmentRotarySwitch,           // 8
        UnitFragmentPresenceSensor,         // 9
        UnitFragmentBeaconMajor,            // 10
        UnitFragmentBeaconMinor,            // 11
        UnitFragmentBeaconTxPower,          // 12
        UnitFragmentBeaconMeasuredPower,    // 13
        UnitFragmentParameters,             // 14
        UnitFragmentDimConfig,              // 15
        UnitFragmentDaylightSensor,         // 16
        UnitFragmentLinkedSensor,           // 17
        UnitFragmentManualControlTimeout,   // 18
        UnitFragmentDaylightGain,           // 19
        UnitFragmentSwitchFlags,            // 20
        UnitFragmentSwitchDolphin,          // 21
        UnitFragmentSwitchButton0,          // 22
        UnitFragmentSwitchButton1,          // 23
        UnitFragmentSwitchButton2,          // 24
        UnitFragmentSwitchButton3           // 25
    }

    public GatewayConfigBuilder(Network2 network) {
        super(network);
    }

    // Removes and returns the first member plus the following members, if encoding them as a bitmap pays off.
    private List<SceneMember> takeSpacedGroup(List<SceneMember> members) {
        if (members == null || members.size() == 0)
            return null;
        List<SceneMember> group = new ArrayList<SceneMember>();
        SceneMember smb = members.get(0);
        group.add(smb);
        // With three or fewer members the first is returned alone. Otherwise each later member u
        // is scored by addr, an estimate of the bitmap bytes plus two header bytes needed to reach
        // its id from the id after the first, divided by the u + 1 members that group would cover;
        // the lowest score wins and is used only if below 1.
        if (members.size() > 3) {
            int pos = 1 + smb.getFixture().getDeviceId();
            int best = 0;
            float minFactor = 999;
            for (int u = 1; u < members.size(); u++) {
                SceneMember m = members.get(u);
                // Example: first id 10 gives pos 11; later ids 11, 12, 13 score 2/2, 3/3 and
                // ((13+7-11)/8+2)/4 = 3/4 = 0.75, so best is 3 and all four members form one
                // group.
                int addr = (m.getFixture().getDeviceId() + 7 - pos) / 8 + 2;
                float factor = (float) addr / (float) (u + 1) ;
                if (factor < minFactor) {
                    minFactor = factor;
                    best = u;
                }
            }
            if (minFactor < 1) {
                for (int u = 1; u <= best; u++)
                    group.add(members.get(u));
            }
        }
        // Removal happens after selection, so repeated calls consume the caller's list;
        // buildScene's bitmap math assumes grouped members follow the first in increasing device
        // id.
        for (SceneMember m : group)
            members.remove(m);
        return group;
    }

    // Removes and returns the first member together with all members sharing its state.
    private List<SceneMember> takeMatchingGroup(List<SceneMember> members) {
        if (members == null || members.size() == 0)
            return null;
        List<SceneMember> group = new ArrayList<SceneMember>();
        // Removing index 0 before the scan keeps the seed out of the comparison; states are
        // compared with UiUtils.isEqual, and group order follows list order.
        SceneMember smb = members.remove(0);
        State state = smb.getState();
        group.add(smb);
        for (SceneMember m : members) {
            if (UiUtils.isEqual(m.getState(), state))
                group.add(m);
        }
        // Removing the matches leaves the other members, in their order, for the next call; null
        // comes back once the list is empty, which ends buildScene's outer loop.
        for (SceneMember m : group)
            members.remove(m);
        return group;
    }

    @Override
    protected void buildPassiveUnit(Unit u) {
        // Suppressed units produce no entry at all.
        if (u.isSuppressed())
            return;

        // Key is the passive-unit group value OR'd with the device id; a null entry means nothing
        // is built for this revision.
        Entry e = getEntryForUpdate(ConfigTypeGroup.ConfigTypePassiveUnit.getValue() | u.getDeviceId(), u.getRevision());
        if (e == null)
            return;
        try {

            SwitchConfig sc = u.getSwitchConfig();
            int flags = 0;
            // Only profile or special fixtures get the Dolphin bit, set when a security key
            // exists, and the subtype ordinal shifted left by 2.
            if (u.getFixture().isProfileFixtureId() || u.getFixture().isSpecialId()) {
                if (u.getSecurityKey() != null)
                    flags |= PassiveUnitConfigFlag.PassiveUnitConfigFlagDolphin.getBit();
                flags |= u.getSubtype().ordinal() << 2;
            }
            // Exactly one of the two vertical orientation bits is set: inverted for the vendor
            // code of the named DeviceVariants variant, normal for every other vendor.
            if (u.getFixture().getVendorId() == DeviceVariants.Variant.Occhio.getCode()) {
                flags |= PassiveUnitConfigFlag.PassiveUnitConfigFlagVerticalInverted.getBit();
            } else
                flags |= PassiveUnitConfigFlag.PassiveUnitConfigFlagVerticalNormal.getBit();
            if (sc.isLongPressAllOff())
                flags |= PassiveUnitConfigFlag.PassiveUnitConfigFlagLongPressAllOff.getBit();
            if (sc.isToggleDisabled())
                flags |= PassiveUnitConfigFlag.PassiveUnitConfigFlagToggleDisabled.getBit();
            if (u.getFixture().getPresenceControl() != null)
                flags |= PassiveUnitConfigFlag.PassiveUnitConfigFlagHasPresenceSensor.getBit();
            if (u.getFixture().getLuxControl() != null)
                flags |= PassiveUnitConfigFlag.PassiveUnitConfigFlagHasLuxSensor.getBit();
            e.addFragment(UnitFragmentType.UnitFragmentSwitchFlags.ordinal()).writeCompactInt(flags);
            // The Dolphin fragment carries the unit address followed by the security key bytes,
            // and depends only on the key being present, not on the fixture test above.
            if (u.getSecurityKey() != null) {
                ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentSwitchDolphin.ordinal());
                u.getAddress().write(bwr);
                bwr.write(UiUtils.toBytes(u.getSecurityKey()));
            }
            // Buttons 0 to 3 map to fragment ids 22 to 25, e.g. button 2 is id 24, but only when
            // an action exists and its type is not None, so unassigned buttons leave gaps in the
            // ids.
            for (int i = 0; i < 4; i++) {
                ControlAction a = sc.findSwitch(i, false);
                if (a != null && a.getType() != ControlActionType.ControlActionTypeNone) {
                    ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentSwitchButton0.ordinal() + i);
                    bwr.write(a.toBinary());
                }
            }
            if (u.getFixture().hasPresenceSensor()) {
                ControlAction a = u.getPresenceSensorOrCreate();
                if (a != null) {
                    ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentPresenceSensor.ordinal());
                    // A write failure here is only logged: the fragment has already been added,
                    // and building continues with the daylight fragment.
                    try {
                        bwr.write(a.toBinary());
                    } catch (IOException ioe) {
                        CasaLog.error(this + " builPassiveUnit: UnitFragmentPresenceSensor: " + ioe, ioe);
                    }
                }
            }
            if (u.getFixture().getLuxControl() != null) {
                SensorSettings ss = u.getDaylight();
                if (ss != null) {
                    ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentDaylightSensor.ordinal());
                    try {
                        bwr.write(ss.toBytes());
                    } catch (IOException ioe) {
                        CasaLog.error(this + " buildPassiveUnit: UnitFragmentDaylightSensor: " + ioe, ioe);
                    }
                }
            }
            // Reached only if nothing escaped the unguarded writes above; such an exception goes
            // to the outer catch, and the entry is then not assembled.
            e.buildFromFragments(1);
        } catch (Exception exc) {
            CasaLog.error(this + "buildSwitch " + exc, exc);
        }
    }

    @Override
    protected void buildScene(RegularScene scene) {
        // Key is the scene group value OR'd with the scene id.
        Entry e = getEntryForUpdate(ConfigTypeGroup.ConfigTypeScene.getValue() | scene.getSceneId(), scene.getRevision());
        if (e != null) {
            try {
                // Layout: a constant byte 4, the priority byte, then one block per distinct state
                // holding the state length, the state bytes, a one-byte count of the unit-list
                // bytes that follow, and the unit list.
                ByteWriter bwr = new ByteWriter(128);
                bwr.writeByte(4);
                bwr.writeByte(scene.getPriority());

                List<SceneMember> members = new ArrayList<SceneMember>();
                // Only members whose fixture index is 0 are encoded; copying them into a new list
                // lets the take helpers consume members without changing the scene.
                for (SceneMember m : scene.getMembers()) {
                    if (m.getFixture().getFixture().getIndex() == 0)
                        members.add(m);
                }
                // Sorting happens once, before grouping; both helpers keep this order, so each run
                // is emitted in comparator order.
                Collections.sort(members, new UnitComparator(this));
                for (;;) {
                    List<SceneMember> group = takeMatchingGroup(members);
                    if (group == null)
                        break;
                    State state = group.get(0).getState();
                    bwr.writeByte(state.size());
                    state.writeTo(bwr);
                    // patchPos remembers where the placeholder byte sits, so it can be filled once
                    // the unit list length is known.
                    int patchPos = bwr.getCount();
                    bwr.writeByte(0);

                    for (;;) {
                        List<SceneMember> subGroup = takeSpacedGroup(group);
                        if (subGroup == null) {
                            break;
                        }
                        int cnt = subGroup.size();
                        // Each run starts with its first device id as a byte; a run of more than
                        // one member adds 0xff, the bitmap length and a bitmap in which bit d
                        // marks device id first + 1 + d.
                        int code = subGroup.get(0).getFixture().getDeviceId();
                        bwr.writeByte(code);
                        if (cnt > 1) {
                            code++;
                            int tail = subGroup.get(cnt - 1).getFixture().getDeviceId() + 1 - code;
                            // Example: ids 10, 11, 12, 13 give code 11, tail 13 + 1 - 11 = 3 and
                            // len (3 + 7) / 8 = 1; offsets 0, 1, 2 set bm[0] = 7, so the run is
                            // written as 10, 0xff, 1, 7.
                            int len = (tail + 7) / 8;
                            bwr.writeByte(0xff);
                            bwr.writeByte(len);
                            byte[] bm = new byte[len];
                            for (int u = 1; u < cnt; u++) {
                                SceneMember m = subGroup.get(u);
                                int d = m.getFixture().getDeviceId() - code;
                                bm[d / 8] |= 1 << (d % 8);
                            }
                            bwr.write(bm);
                        }
                    }
                    // Store the length of the unit list in the placeholder byte
                    bwr.patchByte(bwr.getCount() - patchPos - 1, patchPos);
                }
                // Data is assigned only when no write threw; an exception is logged and this
                // assignment is skipped.
                e.data = bwr.toByteArray();
            } catch (Exception exc) {
                CasaLog.error(this + "buildScene " + exc, exc);
            }
        }
        // buildDaylight runs even when the scene entry itself needed no update.
        buildDaylight(scene);
    }

    @Override
    protected void buildGeneralSettings() {
        // Inherited general settings are built first; the two extra entries below exist only for
        // secured networks.
        super.buildGeneralSettings();
        if (network.isSecured()) {
            NetworkSettings2 settings = network.getSettings();
            // Key combines the general group value with the security-options subtype, checked
            // against the settings revision.
            Entry e = getEntryForUpdate(ConfigTypeGroup.ConfigTypeGeneral.getValue() | ConfigSubType.ConfigTypeGeneralSecurityOptions.getValue(), settings.getRevision());
            if (e != null) {
                int flags = 0;
                if (settings.isAllowUnpair())
                    flags |= SecurityOptions.SecurityOptionsAllowUnpair.getFlag();
                if (settings.isAllowFlickUnpair())
                    flags |= SecurityOptions.SecurityOptionsAllowFlickUnpair.getFlag();
                if (settings.isAllowAdminUnpair())
                    flags |= SecurityOptions.SecurityOptionsAllowAdminUnpair.getFlag();
                if (settings.isAllowUpdates())
                    flags |= SecurityOptions.SecurityOptionsAllowUpdates.getFlag();
                if (settings.isAlwaysVisible())
                    flags |= SecurityOptions.SecurityOptionsAlwaysVisible.getFlag();
                ByteWriter bwr = new ByteWriter(4);
                try {
                    // Five bytes: a constant 1, the option flags, the payload size, the saturation
                    // rounded to the nearest integer, and the visibility time; e.g. a saturation
                    // of 42.6 is written as 43.
                    bwr.writeByte(1);
                    bwr.writeByte(flags);
                    bwr.writeByte(settings.getPayloadSize());
                    bwr.writeByte(Math.round(settings.getSaturation()));
                    bwr.writeByte(settings.getVisibilityTime());
                } catch (IOException ioe) {
                    CasaLog.error(this + " buildGeneralSettings " + ioe, ioe);
                }
                // Data is assigned even after a logged write failure, so it then holds only the
                // bytes written before it.
                e.data = bwr.toByteArray();
            }
            KeyStore ks = network.getActiveKeyStore();
            // The key store has its own entry and revision, so it updates independently of the
            // option flags.
            e = getEntryForUpdate(ConfigTypeGroup.ConfigTypeGeneral.getValue() | ConfigSubType.ConfigTypeGeneralKeyStore.getValue(), ks.getRevision());
            if (e != null)
                e.data = ks.toBytes();
        }
    }

    @Override
    protected void buildUnit(Unit u) {
        if (u.isSuppressed())
            return;
        // Fixtures with index above 0 get no unit entry of their own.
        if (u.getFixture().getIndex() > 0)
            return;

        Entry e = getEntryForUpdate(ConfigTypeGroup.ConfigTypeUnit.getValue() | u.getDeviceId(), u.getRevision());
        if (e == null)
            return;
        Fixture f = u.getFixture();
        int stateLength = f.getStateLength();
        try {
            // General fragment: fixture type ordinal, state length and group id, one byte each.
            ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentGeneral.ordinal());
            bwr.writeByte(u.getFixture().getType().ordinal());
            bwr.writeByte(stateLength);
            bwr.writeByte(u.getGroupId());
        } catch (Exception exc) {
            CasaLog.error(this + " buildUnit: UnitFragmetGeneral: " + exc, exc);
        }

        List<Scene> modes = u.getModes();
        if (modes != null && modes.size() > 0) {
            try {
                // The first mode is always written as the default-mode fragment; modes 1 to 3
                // become fragments 3 to 5 only when they are cycle modes, and any mode beyond
                // index 3 is ignored.
                Scene dsc = modes.get(0);
                ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentDefaultMode.ordinal());
                dsc.getEffectiveState().writeTo(bwr);
            } catch (Exception exc) {
                CasaLog.error(this + " buildUnit: UnitFragmentDefaultMode: " + exc, exc);
            }
            for (int i = 1; i < 4; i++) {
                if (i < modes.size()) {
                    Scene dsc = modes.get(i);
                    if (dsc.isCycle()) {
                        ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentDefaultMode.ordinal() + i);
                        dsc.getEffectiveState().writeTo(bwr);
                    }
                }
            }
        }

        // dimConfig collects bits from several steps below and is written in the DimConfig
        // fragment near the end, so any new flag must be OR'd in before that fragment is added.
        int dimConfig = 0;
        Beacon b = u.getBeacon();
        if (b != null) {
            if (b.isEnabled())
                dimConfig |= DimConfig.DimConfigFlagBeaconEnabled.getValue();
            // Each beacon field gets a fragment only when set: major and minor above 0 as shorts,
            // a defined tx power as its ordinal, and measured power when nonzero.
            if (b.getMajor() > 0) {
                ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentBeaconMajor.ordinal());
                try {
                    bwr.writeShort(b.getMajor());
                } catch (IOException ioe) {
                    CasaLog.error(this + " buildUnit: UnitFragmentBeaconMajor: " + ioe, ioe);
                }
            }
            if (b.getMinor() > 0) {
                ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentBeaconMinor.ordinal());
                try {
                    bwr.writeShort(b.getMinor());
                } catch (IOException ioe) {
                    CasaLog.error(this + " buildUnit: UnitFragmentBeaconMinor: " + ioe, ioe);
                }
            }
            if (b.getTxPower() != BeaconTxPower.BeaconTxPowerUndefined) {
                ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentBeaconTxPower.ordinal());
                try {
                    bwr.writeByte(b.getTxPower().ordinal());
                } catch (IOException ioe) {
                    CasaLog.error(this + " buildUnit: UnitFragmentBeaconTxPower: " + ioe, ioe);
                }
            }
            if (b.getMeasuredPower() != 0) {
                ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentBeaconMeasuredPower.ordinal());
                try {
                    bwr.writeByte(b.getMeasuredPower());
                } catch (IOException ioe) {
                    CasaLog.error(this + " buildUnit: UnitFragmentBeaconMeasuredPower: " + ioe, ioe);
                }
            }
        }

        // The parameters fragment is created on the first write-direction parameter, so no empty
        // fragment appears; each parameter is a tag byte, an encoded-length byte, then the encoded
        // bytes.
        if (f.hasParameters()) {
            ByteWriter bwr = null;
            List<Parameter> ps = f.getParameters();
            for (Parameter p : ps) {
                if (p.getDirection() == ParameterDirection.ParameterDirectionWrite) {
                    if (bwr == null)
                        bwr = e.addFragment(UnitFragmentType.UnitFragmentParameters.ordinal());
                    State state = p.encode(u.getParameterValue(p));
                    try {
                        bwr.writeByte(p.getTag());
                        bwr.writeByte(state.size());
                    } catch (IOException ioe) {
                        CasaLog.error(this + " buildUnit: UnitFragmentParameters: " + ioe, ioe);
                    }
                    state.writeTo(bwr);
                }
            }
        }
        // Behaviour ordinal is masked to two bits and shifted left by 1; e.g. ordinal 2 gives 4,
        // while ordinal 5 is masked to 1 and gives 2.
        dimConfig |= (u.getBehaviour().ordinal() & DimConfig.DimConfigManualControlBehaviourMask.getValue()) << DimConfig.DimConfigManualControlBehaviourOffset.getValue();
        if (f.hasSmartSwitch()) {
            ControlAction a = u.getSmartSwitch();
            if (a != null) {
                ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentSmartSwitch.ordinal());
                try {
                    bwr.write(a.toBinary());
                } catch (IOException ioe) {
                    CasaLog.error(this + " buildUnit: UnitFragmentSmartSwitch: " + ioe, ioe);
                }
            }
        }
        if (f.hasPushButton()) {
            ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentPushButtons.ordinal());
            try {
                // Actions are written back to back with no count byte, one per push button of the
                // fixture.
                for (int i = 0; i < f.getPushButtonCount(); i++) {
                    ControlAction a = u.getPushButton(i);
                    bwr.write(a.toBinary());
                }
            } catch (IOException ioe) {
                CasaLog.error(this + " buildUnit: UnitFragmentPushButtons: " + ioe, ioe);
            }
        }
        if (f.hasPresenceSensor()) {
            ControlAction a = u.getPresenceSensorOrCreate();
            if (a != null) {
                ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentPresenceSensor.ordinal());
                try {
                    bwr.write(a.toBinary());
                } catch (IOException ioe) {
                    CasaLog.error(this + " buildUnit: UnitFragmentPresenceSensor: " + ioe, ioe);
                }
            }
        }
        if (u.getStartupMode() == UnitStartupMode.UnitStartupModeLast) {
            dimConfig |= DimConfig.DimConfigFlagLastState.getValue();
        }
        if (f.getLuxControl() != null) {
            SensorSettings ss = u.getDaylight();
            if (ss != null) {
                ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentDaylightSensor.ordinal());
                try {
                    bwr.write(ss.toBytes());
                } catch (IOException ioe) {
                    CasaLog.error(this + " buildUnit: UnitFragmentDaylightSensor: " + ioe, ioe);
                }
            }
        }
        Unit lu = u.getLinkedUnit();
        if (lu != null) {
            ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentLinkedSensor.ordinal());
            try {
                // The linked unit is referenced by the header that writeUnitHeader writes, not by
                // its full configuration.
                writeUnitHeader(lu, bwr);
            } catch (IOException ioe) {
                CasaLog.error(this + " buildUnit: UnitFragmentLinkedSensor: " + ioe, ioe);
            }
        }
        // A timeout is written as a compact int only when positive; zero or less adds no fragment.
        if (u.getTimeout() > 0) {
            ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentManualControlTimeout.ordinal());
            try {
                bwr.writeCompactInt(u.getTimeout());
            } catch (IOException ioe) {
                CasaLog.error(this + " buildUnit: UnitFragmentManualControlTimeout: " + ioe, ioe);
            }
        }
        // Gain below 100 is multiplied by 2.55 and truncated, e.g. 50 gives (int) 127.5 = 127; a
        // gain of 100 or more adds no fragment.
        if (u.getGain() < 100) {
            ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentDaylightGain.ordinal());
            try {
                bwr.writeByte((int) (u.getGain() * 2.55f));
            } catch (IOException ioe) {
                CasaLog.error(this + " buildUnit: UnitFragmentDaylightGain: " + ioe, ioe);
            }
        }
        if (f.hasRotarySwitch()) {
            ControlAction a = u.getRotarySwitchOrCreate();
            if (a != null) {
                ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentRotarySwitch.ordinal());
                try {
                    bwr.write(a.toBinary());
                } catch (IOException ioe) {
                    CasaLog.error(this + " buildUnit: UnitFragmentRotarySwitch: " + ioe, ioe);
                }
            }
        }
        if (u.isPushButtonToggleDisabled()) {
            dimConfig |= DimConfig.DimConfigPushButtonToggleDisabled.getValue();
        }
        try {
            // Always written: dimConfig as a short, then the min-on, min and max levels, each
            // multiplied by 255 and truncated, e.g. 0.5 becomes 127.
            ByteWriter bwr = e.addFragment(UnitFragmentType.UnitFragmentDimConfig.ordinal());
            bwr.writeShort(dimConfig);
            bwr.writeByte((int) (u.getMinOnLevel() * 255.0f));
            bwr.writeByte((int) (u.getMinLevel() * 255.0f));
            bwr.writeByte((int) (u.getMaxLevel() * 255.0f));
        } catch (Exception exc) {
            CasaLog.error(this + " buildUnit: UnitFragmentDimConfig: " + exc, exc);
        }
        // Joins the fragments added above; unlike buildPassiveUnit, most fragments here catch
        // their own failures, so one bad fragment does not stop the others.
        e.buildFromFragments(1);
    }

    @Override
    public int getCapacity() {
        // Reports 0x10000 = 65536 as this builder's capacity.
        return 0x10000;
    }
}
