/*
 * Holds one configured action of a unit: the scenes, unit, unit element or group it targets, plus
 * linger, fade and include-off settings. It turns these into JSON or a compact binary record.
 * Loading takes two steps: readJson keeps raw scene arrays and unit and group ids, and
 * resolveReferences later turns them into objects from the owner's network, so it must run once
 * that network holds its scenes, units and cells. setType trims the scene lists and drops the unit
 * or group references that the new type does not use, and updateTargetId then sets targetId to
 * suit the type. getParameter and setParameter give generic access keyed by ActionParameter, while
 * toBinary, getDescription and equals read the same fields.
 */
package veldenia.ambi.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.gateway.bluetooth.auth.Packet;
import veldenia.ambi.gateway.bluetooth.command.CommandType;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

public class ControlAction {

    /**
     * Unit holding this action; its getOwner() network is used to look up scenes, units and cells
     * and to read the firmware grade.
     */
    Unit owner;
    ControlActionType type;

    /**
     * First scene list; for single-scene types index 0 is the scene, and for active/standby types
     * index 0 is the active scene and index 1 the standby scene.
     */
    final ArrayList<Scene2> scenes;
    /**
     * Second scene list, used by absence types and written after the first list in toBinary.
     */
    private final ArrayList<Scene2> scenes2;
    /**
     * Element index on the unit's fixture for ControlUnitElement, a profile id for presence types,
     * and 0 for other types once updateTargetId has run.
     */
    private int targetId;
    /**
     * Unit and group ids read from JSON and waiting for resolveReferences; 0 means none and is
     * left unresolved.
     */
    private int unitId;
    private int groupId;

    /**
     * Raw scene id arrays from readJson, kept until resolveReferences converts them and sets them
     * back to null.
     */
    private JSONArray scenesJson;
    private JSONArray scenes2Json;

    private Unit unit;
    private Cell group;

    private int lingerTime;
    private int fadeTime;
    /**
     * Holds the negation of the include-off setting (stored as "excludeOFF" in JSON); isIncludeOff
     * and setIncludeOff invert it.
     */
    private boolean includeOff;

    /**
     * Position of the action, saved in JSON and kept by readJson when the key is absent.
     */
    int index;

    /**
     * @param owner Unit which contains this control action.
     */
    ControlAction(Unit owner) {
        this.owner = owner;
        this.type = ControlActionType.ControlActionTypeNone;

        this.scenes = new ArrayList<>();
        this.scenes2 = new ArrayList<>();

        // 0x78 is 120 seconds, which getDescription shows as "2:00".
        this.lingerTime = 0x78; // 2 min * 60 sec
        this.fadeTime = 10;
    }

    /**
     * @param owner Unit which contains this control action.
     * @param type The type of control action.
     */
    ControlAction(Unit owner, ControlActionType type) {
        this(owner);
        this.type = type;
    }

    /**
     * Translates the {@link FixtureControlType fixture control type} to the Bluetooth dialect
     * format ({@link CommandType}).
     *
     * @param control The control.
     * @return The bluetooth-dialect format.
     */
    private static CommandType getBluetoothControl(FixtureControl control) {
        // Stays the placeholder when the control is null, is neither a dimmer nor button-like, or
        // has a channel count outside the lookup table.
        CommandType type = CommandType.__zeroPlaceHolder;

        if (control != null) {
            if (control.getControlType() == FixtureControlType.FixtureControlTypeDimmer) {
                int channelCount = control.getChannelCount();
                // The channel count indexes the dimmer table directly; for example a count of 2
                // picks dimmerTypes[2] if the table has more than two entries.
                if (channelCount >= 0 && channelCount < CommandType.dimmerTypes.length) {
                    type = CommandType.dimmerTypes[channelCount];
                }
            } else if (control.isButtonLike()) {
                int channelCount = control.getChannelCount();
                if (channelCount < CommandType.attributeTypes.length) {
                    type = CommandType.attributeTypes[channelCount];
                }
            }
        }

        return type;
    }

    /**
     * Converts the list of scenes to a JSON array.
     * @param scenes List of scenes.
     * @return JSON Array containing the scene IDs.
     */
    private static JSONArray scenesToJson(List<Scene2> scenes) {
        // A null list gives an empty array; only scene ids are stored, and loadScenes rebuilds the
        // objects from them.
        JSONArray sceneArray = new JSONArray();

        if (scenes != null) {
            for (Scene2 scene : scenes) {
                sceneArray.put(scene.getSceneId());
            }
        }

        return sceneArray;
    }

    /**
     * Writes the control type, command/response type, index and length bytes to the binary stream.
     * @param control The control.
     * @param binaryWriter Target binary stream.
     * @param forResponse Whether to write the response opcode instead of the command type.
     */
    public static void writeControl(FixtureControl control, ByteWriter binaryWriter, boolean forResponse)
            throws IOException {
        // These zeros are written when the control is null, so the record is four bytes in every
        // case.
        byte controlType = 0;
        byte controlCode = 0;
        byte controlIndex = 0;
        byte controlLength = 0;

        if (control != null) {
            controlType = (byte)control.getControlType()
                    .ordinal();
            // The code byte is the ordinal of a Packet.Opcode when forResponse is set, otherwise
            // of a CommandType, narrowed to a byte.
            controlCode = (byte)(forResponse ? toControlResponse(control) : getBluetoothControl(control))
                    .ordinal();
            controlIndex = (byte)control.getIndex();
            controlLength = (byte)control.getLength();
        }

        // Byte order is control type, code, index, length.
        binaryWriter.writeByte(controlType);
        binaryWriter.writeByte(controlCode);
        binaryWriter.writeByte(controlIndex);
        binaryWriter.writeByte(controlLength);
    }

    public ControlAction emptyControl() {
        return null;
    }

    /**
     * Pads the list with blank Scene2 objects until the slot exists; for example, setting the
     * standby scene on an empty list adds two blanks and then replaces index 1, leaving a blank at
     * index 0.
     */
    private void setSceneAt(Scene2 scene2, int index) {
        while (scenes.size() <= index) {
            scenes.add(new Scene2(owner.getOwner(), owner.getOwner()
                    .getDomain()));
        }

        scenes.set(index, scene2);
    }

    /**
     * Stores the inverted value, so passing true leaves the field false.
     */
    private void setIncludeOff(boolean includeOff) {
        this.includeOff = !includeOff;
    }

    /**
     * Dimmers map their channel count through fromDimmerIndex, the four button-like kinds through
     * fromElementIndex, and every other kind gets FunctionResponse.
     */
    private static Packet.Opcode toControlResponse(FixtureControl fixtureControl) {
        switch (fixtureControl.getControlType()) {
            case FixtureControlTypeDimmer:
                return Packet.Opcode.fromDimmerIndex(fixtureControl.getChannelCount());

            case FixtureControlTypeButton:
            case FixtureControlTypeOnOff:
            case FixtureControlTypePushButton:
            case FixtureControlTypeSlider:
                return Packet.Opcode.fromElementIndex(fixtureControl.getChannelCount());

            default:
                return Packet.Opcode.FunctionResponse;
        }
    }

    /**
     * Removes from the end so the leading slots keep their positions.
     */
    private void trimScenes(int size) {
        while (scenes.size() > size) {
            scenes.remove(scenes.size() - 1);
        }
    }

    private void trimScenes2(int size) {
        while (scenes2.size() > size) {
            scenes2.remove(scenes2.size() - 1);
        }
    }

    /**
     * Returns null for any index outside the list instead of throwing.
     */
    private Scene2 getSceneAt(int i) {
        if (i >= 0 && i < scenes.size()) {
            return scenes.get(i);
        }

        return null;
    }

    /**
     * Returns "" for a missing slot or an unnamed scene, so descriptions can concatenate the
     * result.
     */
    private String getSceneName(int index) {
        String string = null;
        Scene2 scene2 = getSceneAt(index);

        if (scene2 != null) {
            string = scene2.name();
        }

        return string != null ? string : "";
    }

    private void setFadeTime(int fadeTime) {
        this.fadeTime = fadeTime;
    }

    private void setLingerTime(int lingerTime) {
        this.lingerTime = lingerTime;
    }

    public int getFadeTime() {
        return this.fadeTime;
    }

    /**
     * Inverts the stored field back to the include-off setting.
     */
    private boolean isIncludeOff() {
        return !includeOff;
    }

    /**
     * These three types are the ones that get a profile id in updateTargetId and carry linger,
     * fade and identifier data in toBinary.
     */
    private boolean hasPresence() {
        return type == ControlActionType.ControlActionTypePresence ||
                type == ControlActionType.ControlActionTypePresenceAndAbsence ||
                type == ControlActionType.ControlActionTypeAbsence;
    }

    private int getLingerTime() {
        return lingerTime;
    }

    private void clearGroup() {
        group = null;
    }

    /**
     * Drops every target, so the action of a removed unit holds no scene, unit or group.
     */
    public void release() {
        clearUnit();
        clearGroup();
        trimScenes(0);
        trimScenes2(0);
    }

    private void clearUnit() {
        unit = null;
    }

    /**
     * Copies under the list's lock so joining the names does not read a list being changed through
     * that lock.
     */
    private List<Scene2> getScenes2Copy() {
        synchronized (scenes2) {
            return new ArrayList<>(scenes2);
        }
    }

    private String getScenes2Name() {
        return Scene2.joinNames(getScenes2Copy());
    }

    private String getScenesName() {
        return Scene2.joinNames(getScenes());
    }

    /**
     * Looks up targetId as a control index on the unit's fixture; returns null when no unit is set
     * or no control has that index.
     */
    private UnitElementTarget getUnitAttribute() {

        if (unit != null) {
            FixtureControl control = unit.getFixture()
                    .findControlByIndex(targetId);

            if (control != null) {
                return new UnitElementTarget(unit, control);
            }
        }

        return null;
    }

    /**
     * Scene-list parameters return the live lists, not copies. The standby scene is null while
     * fewer than two slots exist. RemoveManual returns the raw stored field.
     */
    public Object getParameter(ActionParameter parameter) {
        Object data = null;

        switch (parameter) {
            case ActionParameterUnit:
                data = unit;
                break;
            case ActionParameterGroup:
                data = group;
                break;
            case ActionParameterSceneSet:
            case ActionParameterSceneList:
            case ActionParameterPresenceScenes:
                data = scenes;
                break;
            case ActionParameterPresenceAbsenceScenes:
            case ActionParameterAbsenceScenes:
                data = scenes2;
                break;
            case ActionParameterActiveScene:
            case ActionParameterScene:
                data = getSceneAt(0);
                break;
            case ActionParameterStandbyScene:
                data = getSceneAt(1);
                break;
            case ActionParameterIncludeOffUnits:
                data = isIncludeOff();
                break;
            case ActionParameterLingerTime:
                data = getLingerTime();
                break;
            case ActionParameterFadeTime:
                data = getFadeTime();
                break;
            case ActionParameterUnitAttribute:
                data = getUnitAttribute();
                break;
            case ActionParameterRemoveManual:
                data = !isIncludeOff();
                break;
        }

        return data;
    }

    /**
     * Copies the list contents into this object's own lists and shares the unit, group and scene
     * references. Owner, index and pending JSON data are not copied.
     */
    void copyFrom(ControlAction controlAction) {
        if (controlAction != null) {
            this.type = controlAction.type;
            this.targetId = controlAction.targetId;

            this.scenes.clear();
            this.scenes.addAll(controlAction.scenes);
            this.scenes2.clear();
            this.scenes2.addAll(controlAction.scenes2);

            this.group = controlAction.group;
            this.unit = controlAction.unit;

            this.fadeTime = controlAction.fadeTime;
            this.lingerTime = controlAction.lingerTime;
            this.includeOff = controlAction.includeOff;
        }
    }

    public void setType(ControlActionType type) {
        ControlActionType oldType = this.type;
        this.type = type;

        // The first switch drops the targets the new type does not use and trims the scene lists
        // to the slot counts it needs.
        switch (this.type) {
            case ControlActionTypeControlScenes:
            case ControlActionTypeCycleScenes:
                clearUnit();
                clearGroup();

                trimScenes2(0);
                break;
            case ControlActionTypeControlUnit:
            case ControlActionTypeControlUnitTemperature:
            case ControlActionTypeControlUnitElement:
                // Both branches clear the group and the scene lists; the unit is kept only when
                // the type has not changed.
                if (this.type != oldType) {
                    clearUnit();
                    clearGroup();

                    trimScenes(0);
                    trimScenes2(0);
                } else {
                    clearGroup();

                    trimScenes(0);
                    trimScenes2(0);
                }
                break;
            case ControlActionTypeControlGroup:
            case ControlActionTypeControlGroupColorTemperature:
            case ControlActionTypeResumeAutomationGroup:
                // The group survives only when the type is unchanged; the unit is always dropped.
                if (this.type != oldType) {
                    clearGroup();
                }
                clearUnit();

                trimScenes(0);
                trimScenes2(0);
                break;
            case ControlActionTypeEmergency:
            case ControlActionTypeControlScene:
                clearUnit();
                clearGroup();

                // Keeps at most one scene slot.
                trimScenes(1);
                trimScenes2(0);
                break;
            case ControlActionTypePresence:
            case ControlActionTypeActiveStandby:
                clearUnit();
                clearGroup();

                // Keeps at most two scene slots, active at index 0 and standby at index 1.
                trimScenes(2);
                trimScenes2(0);
                break;
            case ControlActionTypeAbsence:
                clearUnit();
                clearGroup();

                trimScenes(0);
                trimScenes2(2);
                break;
            case ControlActionTypePresenceAndAbsence:
                clearUnit();
                clearGroup();

                trimScenes(2);
                trimScenes2(2);
                break;
            default:
                clearUnit();
                clearGroup();

                trimScenes(0);
                trimScenes2(0);
                break;
        }

        // Resets the stored field to false, meaning include-off on, except when the action stays a
        // CycleScenes action or moves between Presence and PresenceAndAbsence.
        switch (this.type) {
            case ControlActionTypeCycleScenes:
                // type is the parameter here, already copied into this.type, so this compares the
                // new type with the old one.
                if (type != oldType) {
                    includeOff = false;
                }
                break;
            default:
                includeOff = false;
                break;
            case ControlActionTypePresence:
            case ControlActionTypePresenceAndAbsence:
                switch (oldType) {
                    case ControlActionTypePresence:
                    case ControlActionTypePresenceAndAbsence:
                        break;
                    default:
                        includeOff = false;
                        break;
                }
                break;
        }
    }

    public void updateTargetId(Unit unit) {
        // Presence types keep a nonzero id once allocated. ControlUnitElement keeps targetId as
        // the element index. Every other type resets it to 0.
        if (hasPresence()) {
            if (targetId != 0) {
                return;
            } else {
                // Allocates from the given unit's network; a null unit leaves the id at 0.
                targetId = unit != null ? unit
                        .getOwner()
                        .allocateProfileId() : 0;
            }
        } else if (type == ControlActionType.ControlActionTypeControlUnitElement) {
            return;
        } else {
            targetId = 0;
        }
    }

    /**
     * Reference parameters ignore values of the wrong type. The boolean and int parameters unbox
     * directly and throw on null or on another type.
     */
    public void setParameter(ActionParameter parameter, Object value) {
        switch (parameter) {
            case ActionParameterUnit:
                if (value instanceof Unit) {
                    unit = (Unit)value;
                }
                break;
            case ActionParameterGroup:
                if (value instanceof Cell) {
                    group = (Cell)value;
                }
                break;
            case ActionParameterSceneSet:
            case ActionParameterSceneList:
            case ActionParameterPresenceScenes:
                if (value instanceof List) {
                    scenes.clear();
                    // The caller's list is copied element by element, not kept.
                    scenes.addAll((List<Scene2>)value);
                }
                break;
            case ActionParameterPresenceAbsenceScenes:
            case ActionParameterAbsenceScenes:
                if (value instanceof List) {
                    scenes2.clear();
                    scenes2.addAll((List<Scene2>)value);
                }
                break;
            case ActionParameterActiveScene:
            case ActionParameterScene:
                if (value instanceof Scene2) {
                    setSceneAt((Scene2)value, 0);
                }
                break;
            case ActionParameterStandbyScene:
                if (value instanceof Scene2) {
                    setSceneAt((Scene2)value, 1);
                }
                break;
            case ActionParameterIncludeOffUnits:
                // The field ends up equal to !value.
                setIncludeOff((boolean)value);
                break;
            case ActionParameterLingerTime:
                setLingerTime((int)value);
                break;
            case ActionParameterFadeTime:
                setFadeTime((int)value);
                break;
            case ActionParameterUnitAttribute:
                if (value instanceof UnitElementTarget) {
                    UnitElementTarget target = (UnitElementTarget)value;
                    unit = target.getUnit();
                    // Stores the element index as targetId, so getUnitAttribute can find the same
                    // control again.
                    targetId = target.getElement()
                            .getIndex();
                }
                break;
            case ActionParameterRemoveManual:
                // The field ends up equal to value, so RemoveManual reads and writes the stored
                // field directly.
                setIncludeOff(!(boolean)value);
                break;
        }
    }

    /**
     * <p>Parses IDs from a JSON array and writes the scenes to a list.</p>
     *
     * <p>Looks up the scenes in the owner's network.</p>
     *
     * @param idArray ID list, saved as JSON array.
     * @param list Output list. Ignored if null. Is cleared before filling it.
     */
    void loadScenes(JSONArray idArray, List<Scene2> list) {
        // A null or empty array leaves the list untouched, so its existing scenes remain.
        if (idArray != null && idArray.length() > 0) {
            if (list != null) {
                list.clear();

                for (int i = 0; i < idArray.length(); ++i) {
                    Scene2 scene = owner.getOwner()
                            .findSceneById(idArray.optInt(i));

                    // Create a scene object if one was not found

                    if (scene == null) {
                        // A blank scene keeps the list the same length and order as the id array.
                        scene = new Scene2(owner.getOwner(), owner.getOwner()
                                .getDomain());
                    }

                    list.add(scene);
                }
            }
        }
    }

    void readJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            // A missing type reads as -1, and fromIndex decides what that maps to.
            type = ControlActionType.fromIndex(jsonObject.optInt("type", -1));
            targetId = jsonObject.optInt("id");

            scenesJson = jsonObject.optJSONArray("scenes");
            scenes2Json = jsonObject.optJSONArray("scenes2");
            unitId = jsonObject.optInt("unit");
            groupId = jsonObject.optInt("group");
            // optInt returns 0 for a missing key, replacing the constructor defaults; a linger or
            // fade time of 0 then drops that flag in toBinary.
            lingerTime = jsonObject.optInt("lingerTime");
            fadeTime = jsonObject.optInt("fadeTime");
            // The JSON value goes straight into the field without inversion, matching what toJson
            // writes.
            includeOff = jsonObject.optBoolean("excludeOFF");
            index = jsonObject.optInt("index", index);
        }
    }

    boolean isControlFor(int identifier) {
        // Only presence types match, so an element index in targetId is never taken for a profile
        // id.
        return hasPresence() && targetId == identifier;
    }

    /**
     * Removes the first occurrence from each list and returns true if either list changed.
     */
    public boolean removeScene(Scene2 scene) {
        boolean data = false;

        synchronized (scenes) {
            if (scene != null) {
                if (scenes.contains(scene)) {
                    scenes.remove(scene);
                    data = true;
                }
                if (scenes2.contains(scene)) {
                    scenes2.remove(scene);
                    data = true;
                }
            }
        }

        return data;
    }

    /**
     * Dispatches on the target's runtime class; other target kinds are not held here and return
     * false.
     */
    public boolean removeTarget(ActionTarget target) {
        if (target instanceof Unit) {
            return removeUnit((Unit)target);
        } else if (target instanceof Cell) {
            return removeGroup((Cell)target);
        } else if (target instanceof Scene2) {
            return removeScene((Scene2)target);
        }

        return false;
    }

    public boolean removeGroup(Cell group) {
        boolean data = false;

        // Compares by identity, so an equal but different Cell object is not removed.
        if (group != null && this.group == group) {
            this.group = null;
            data = true;
        }

        return data;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // The type is stored as its ordinal. The unit and group are stored as ids, with 0 for
            // none, which resolveReferences skips.
            jsonObject.put("type", type.ordinal());
            jsonObject.put("id", targetId);

            jsonObject.put("scenes", scenesToJson(scenes));
            jsonObject.put("scenes2", scenesToJson(scenes2));
            jsonObject.put("unit", unit != null ? unit.getDeviceId() : 0);
            jsonObject.put("group", group != null ? group.getGroupId() : 0);

            jsonObject.put("lingerTime", lingerTime);
            jsonObject.put("fadeTime", fadeTime);
            jsonObject.put("excludeOFF", includeOff);
            jsonObject.put("index", index);
        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            CasaLog.error(this + " export: " + e, e);
        }

        return jsonObject;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public boolean removeUnit(Unit unit) {
        boolean data = false;

        if (unit != null && this.unit == unit) {
            this.unit = null;
            data = true;
        }

        return data;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * <p>Uses a {@link ByteWriter} to compose a packet.</p>
     *
     * <p>Requires owner to not be null.</p>
     *
     * @return Byte array.
     */
    public byte[] toBinary() {
        ByteWriter w = new ByteWriter(0x10);

        try {
            // Byte 0 is the switch type derived from the action type.
            w.writeByte(SmartSwitch
                    .toSwitchType(type)
                    .ordinal()); // Control type
            // The flags are only known after the targets are written, so this byte is reserved and
            // overwritten at the end.
            w.writeByte(0); // Placeholder for the flags, filled in below

            int flags = 0;
            // Scenes take precedence. When any scene is set, the group and unit are not written.
            int targetCount = scenes.size() + scenes2.size();

            // Multi-target action

            if (targetCount > 0) {
                flags |= ControlActionFlag.ControlActionFlagManyTargets.getValue();
                // PresenceAndAbsence counts one extra byte for the zero separator between the two
                // lists. For example, scenes [7, 9] and scenes2 [4] give count 4 followed by 7, 9,
                // 0, 4.
                w.writeByte(type == ControlActionType.ControlActionTypePresenceAndAbsence ? targetCount + 1
                        : targetCount);

                for (Scene2 scene : scenes) {
                    w.writeByte(scene.getSceneId());
                }

                if (type == ControlActionType.ControlActionTypePresenceAndAbsence) {
                    w.writeByte(0);
                }

                for (Scene2 scene : scenes2) {
                    w.writeByte(scene.getSceneId());
                }
            } else {
                // Group action

                if (group != null) {
                    flags |= ControlActionFlag.ControlActionFlagSingleTarget.getValue();

                    w.writeByte(group.getGroupId());
                } else if (unit != null) {
                    // Unit attribute action

                    if (type == ControlActionType.ControlActionTypeControlUnitElement) {
                        flags |= ControlActionFlag.ControlActionFlagManyTargets.getValue();

                        w.writeByte(5);
                        w.writeByte(unit.getDeviceId());

                        FixtureControl fixtureControl = unit.getFixture()
                                .findControlByIndex(targetId);
                        boolean extendedTarget = owner
                                .getOwner()
                                .getGrade() == FirmwareGrade.FirmwareGradeExtended;

                        writeControl(fixtureControl, w, extendedTarget);
                    }

                    // Unit action

                    else {
                        flags |= ControlActionFlag.ControlActionFlagSingleTarget.getValue();

                        w.writeByte(unit.getDeviceId());
                    }
                }
            }

            // Only presence types append these fields, each after its flag and only when positive.
            if (hasPresence()) {
                if (lingerTime > 0) {
                    flags |= ControlActionFlag.ControlActionFlagLingerTime.getValue();
                    w.writeVarint(lingerTime);
                }

                if (fadeTime > 0) {
                    flags |= ControlActionFlag.ControlActionFlagFadeTime.getValue();
                    w.writeVarint(fadeTime);
                }

                // targetId is written as a single byte.
                if (targetId > 0) {
                    flags |= ControlActionFlag.ControlActionFlagIdentifier.getValue();
                    w.writeByte(targetId);
                }
            }

            // The flag is set when the stored field is false, that is when isIncludeOff() is true.
            if (!includeOff) {
                flags |= ControlActionFlag.ControlActionFlagIncludeOFF.getValue();
            }

            // For example, a Presence action with two scenes, linger 120, fade 10, targetId 3 and
            // the field false gets flags 2|4|8|32|16 = 62.
            w.writeByteAt(flags, 1); // Flags at offset 1
        } catch (IOException e) {
            // On failure the bytes written so far are returned.
            CasaLog.error(this + " exportBinary " + e, e);
        }

        return w.toByteArray();
    }

    /**
     * <p>Matches the JSON object IDs with the network objects IDs.</p>
     *
     * <p>Accesses the owner.</p>
     */
    public void resolveReferences() {

        // Scenes

        if (scenesJson != null) {
            loadScenes(scenesJson, scenes);
            scenesJson = null;
        }
        if (scenes2Json != null) {
            loadScenes(scenes2Json, scenes2);
            scenes2Json = null;
        }

        // Units, Cells

        Network2 network2 = owner != null ? owner.getOwner() : null;

        // Without a network the unit and group ids stay pending for a later call.
        if (network2 != null) {
            if (unitId > 0) {
                unit = network2.findUnitById(unitId);
                unitId = 0;
            }

            if (groupId > 0) {
                group = network2.findCellById(groupId);
                groupId = 0;
            }
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * Compares units and groups by identity, and ignores owner and index.
     */
    @Override
    public boolean equals(Object o) {
        boolean data = true;

        if (this == o) {
            data = true;
        } else if (o instanceof ControlAction) {
            ControlAction action = (ControlAction)o;

            // @formatter:off
            data = type == action.type &&
                    targetId == action.targetId &&
                    group == action.group &&
                    unit == action.unit &&
                    fadeTime == action.fadeTime &&
                    lingerTime == action.lingerTime &&
                    includeOff == action.includeOff &&
                    UiUtils.listsEqual(scenes, action.scenes, true) &&
                    UiUtils.listsEqual(scenes2, action.scenes2, true);
            // @formatter:on
        } else {
            data = false;
        }

        return data;
    }

    /**
     * Returns a copy taken under the list's lock, so callers can iterate it while the list
     * changes.
     */
    public List<Scene2> getScenes() {
        synchronized (scenes) {
            return new ArrayList<>(scenes);
        }
    }

    public Cell getGroup() {
        return group;
    }

    public String getDescription() {
        String string = "";

        // Builds a label for the action that depends on its type, using the arrow characters with
        // U+FE0E so they show as text.
        switch (type) {
            default:
                string = "";
                break;
            case ControlActionTypeActiveStandby:
                if (scenes.size() >= 2) {
                    // Shown only with two slots, for example "Day ←→ Night".
                    string = getSceneName(0) + " \u2190\ufe0e\u2192\ufe0e " + getSceneName(1);
                }
                break;
            case ControlActionTypeControlGroup:
            case ControlActionTypeControlGroupColorTemperature:
            case ControlActionTypeResumeAutomationGroup:
                string = group != null ? group.name() : string;
                break;
            case ControlActionTypeCycleScenes:
                StringBuilder sb = new StringBuilder();

                for (Scene2 scene : getScenes()) {
                    if (sb.length() > 0) {
                        sb.append(" \u2192\ufe0e ");
                    }

                    String name = scene.name();
                    sb.append(name == null ? " " : name);
                }

                // The empty-set step is appended when the stored field is false, for example "A →
                // B → ∅".
                if (!includeOff) {
                    sb.append(" \u2192\ufe0e \u2205");
                }

                string = sb.toString();
                break;
            case ControlActionTypeControlScene:
            case ControlActionTypeEmergency:
                string = getSceneName(0);
                break;
            case ControlActionTypeControlScenes:
                string = getScenesName();
                break;
            case ControlActionTypeAbsence:
                // The linger time is shown as minutes and zero-padded seconds, so 125 gives
                // "[2:05]".
                string = String.format(Locale.US,
                        "%s [%d:%02d]",
                        getScenes2Name(),
                        lingerTime / 60,
                        lingerTime % 60);
                break;
            case ControlActionTypePresence:
                string = String.format(Locale.US,
                        "%s [%d:%02d]",
                        getScenesName(),
                        lingerTime / 60,
                        lingerTime % 60);
                break;
            case ControlActionTypePresenceAndAbsence:
                string = String.format(Locale.US,
                        "%s \u2192\ufe0e %s [%d:%02d]",
                        getScenesName(),
                        getScenes2Name(),
                        lingerTime / 60,
                        lingerTime % 60);
                break;
            case ControlActionTypeControlUnit:
            case ControlActionTypeControlUnitTemperature:
                Unit unit = this.unit;
                // When no unit is set, ControlUnit falls back to the owning unit, and the
                // temperature type does so only when owner.containsAll(null) returns true.
                if (unit == null && owner != null) {
                    if (type == ControlActionType.ControlActionTypeControlUnit ||
                            owner.containsAll((int[]) null)) {
                        unit = owner;
                    }
                }
                if (unit != null) {
                    string = unit.name();
                }
                break;
            case ControlActionTypeControlUnitElement:
                UnitElementTarget target = getUnitAttribute();
                if (target != null) {
                    string = target.toString();
                }
                break;
        }

        return string;
    }

    public Unit getUnit() {
        return unit;
    }

    public ControlActionType getType() {
        return type;
    }

    public Unit getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return getClass().getName() +
                "(" +
                "type=" + type +
                ", index=" + index +
                ", id=" + targetId +
                ", scenes=" + getScenesName() +
                ", scenes2=" + getScenes2Name() +
                ", unit=" + unit +
                ", group=" + group +
                ')';
    }

    /**
     * Bit values ORed into the flags byte at offset 1; all six fit in one byte.
     */
    private enum ControlActionFlag {
        ControlActionFlagSingleTarget(1),
        ControlActionFlagManyTargets(2),
        ControlActionFlagLingerTime(4),
        ControlActionFlagFadeTime(8),
        ControlActionFlagIncludeOFF(16),
        ControlActionFlagIdentifier(32);

        private final int value;

        ControlActionFlag(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

}
