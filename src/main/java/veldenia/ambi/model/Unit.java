/*
 * Keeps one device's configuration and live output state inside a Network2, and turns level, color
 * and button requests into new State objects that are sent to the gateway manager. Setters call
 * applyState, which copies the state, stores it after fixture.ensureState, updates the saved level
 * and active scene, posts a state event and queues a gateway update while online. Reports from the
 * air come in through setStateFromAir instead, which never queues an update. Configuration edits
 * go through markChanged, which bumps both revision counters and marks the owner dirty. The smart
 * switch, push buttons, rotary switch, presence sensor and switch config are loaded, released,
 * resolved and cleared of deleted groups, scenes or units together.
 */
package veldenia.ambi.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import veldenia.ambi.connection.GatewayBase;
import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.AdvertisingFlags;
import veldenia.ambi.gateway.bluetooth.CpuType;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the UnitState, Positioned and ActionTarget queries from the Fixture's controls and the
 * current State; where the fixture lacks a control, most getters return a neutral value such as 0,
 * 0.5 or a default point rather than failing.
 */
public class Unit implements UnitState, Positioned, ActionTarget {

    /**
     * Network this unit belongs to; it supplies the domain, gateway manager, scene and unit
     * lookups, event posting and dirty marking, so it must be non-null from construction.
     */
    private final Network2 owner;

    private int deviceId;
    private int hueId;
    private ControlImage image;
    private int position;
    /**
     * Id of the override fixture, 0 when there is none; it is written to JSON and used by
     * loadFromJson to load the override again.
     */
    private int appearance;
    /**
     * Id of the scene currently active on this unit, 0 for none; most changes go through setScene
     * so the old and new scenes get refreshed, while reset and loadFromJson assign it directly.
     */
    private int scene;

    private boolean on;
    private boolean online;
    private boolean hidden;
    /**
     * Raw ControlPriority value; the emergency value blocks isControlEnabled, and every state that
     * applyState accepts sets it back to manual.
     */
    private int controlPriority;
    /**
     * Last positive output range, kept so that restoreStartupLevel can return to it after the unit
     * was switched off.
     */
    private float savedLevel;
    /**
     * Advertised condition bits from the air, tested by hasAdvertisedFlag.
     */
    private int condition;
    /**
     * Gateway info for the connected device; getDevice creates a GatewayBase when this is null.
     */
    private GatewayInfo device;

    private MacAddress address;
    private CpuType cpu;
    private int type;

    private Fixture fixture;
    /**
     * Optional fixture that replaces the base fixture for the default name, faceplate subtype,
     * custom image and, on switch fixtures, the button list.
     */
    private Fixture override;
    /**
     * Both revision counters are incremented by markChanged when properties change, and a stored 0
     * is loaded as 1.
     */
    private int revision;
    private int configRevision;
    private int firmware;
    /**
     * Current output state; getState passes it through fixture.ensureState and stores the result
     * back.
     */
    private State state;

    private int sequenceCounter;
    private String securityKey;

    /**
     * These defaults stay unless initModes or loadFromJson set them.
     */
    private UnitStartupMode startupMode = UnitStartupMode.UnitStartupModeDefault;
    private ManualControlBehaviour behaviour = ManualControlBehaviour.ManualControlBehaviourDefault;

    /**
     * Device id of the linked unit, 0 for none; it is saved under the JSON key linkedSensor.
     */
    private int linkedUnitId;
    private boolean pushButtonToggleDisabled;

    private int groupId;
    private int timeout;

    /**
     * Per-unit modes, either the four built by initModes or those read by loadModes; getModes
     * hands out a copy.
     */
    private final List<Scene> modes;
    /**
     * Control labels keyed by control index: raw parameter texts use the index itself and edited
     * labels use the index plus 256.
     */
    private final SparseArray<String> labels;

    private String customName;
    private float gain;
    private float minOnLevel;
    private float minLevel;
    private float maxLevel;

    /**
     * Latest sensor readings keyed either by relay index or by a control's sensor key;
     * getSensorValue looks up its int argument boxed as an Integer.
     */
    private final Map<Object,Double> sensorValues;
    private final List<ParamValue> parameters;

    /**
     * While set, markChanged returns at once: no events, no revision bumps and no dirty marking.
     */
    private boolean suppressChanges;

    private SensorSettings daylightSensor;
    private SubFixture presenceSensor;
    /**
     * Four push button slots, null where nothing is configured; they map to the JSON keys
     * pushButton, pushButton2, pushButton3 and pushButton4.
     */
    private final ControlNode [] pushButtons;

    private DeviceUnit rotarySwitch;
    private SwitchConfig switchConfig;

    private SmartSwitch smartSwitch;

    private Beacon beacon;

    /**
     * Created on first use by getDetails or addDetail.
     */
    private UnitDetails details;

    /**
     * Sets the starting values that loadFromJson or initModes may overwrite: revision 1, gain 100,
     * maxLevel 1, unknown CPU and a Fixture built from the owner's domain, so owner and its domain
     * must be non-null here.
     */
    @SuppressLint("UseSparseArrays")
    public Unit(final Network2 aOwner) {
        owner = aOwner;

        modes = new ArrayList<>();
        fixture = new Fixture(owner.getDomain().getCasa(), 0);
        revision = 1;
        gain = 100;
        maxLevel = 1;
        cpu = CpuType.CPU_unknown;

        sensorValues = new HashMap<>();
        parameters = new ArrayList<>();
        pushButtons = new ControlNode[4];
        labels = new SparseArray<>();
    }

    /**
     * The override's model wins over the base fixture's model, so assigning an override also
     * renames units that have no custom name.
     */
    private String getDefaultName() {
        return override != null ? override.getModel() : fixture.getModel();
    }

    @Override
    public String name() {
        // A null or empty custom name falls back to the model name.
        return customName != null && customName.length() > 0 ?  customName : getDefaultName();
    }

    /**
     * A name equal to the default name is stored as null so the unit keeps following later fixture
     * or override changes; an unchanged name posts no event, and a change notifies listeners
     * without bumping the revisions.
     */
    public void setName(String aName) {
        if (aName != null && aName.equals(getDefaultName()))
            aName = null;
        if (!UiUtils.equal(aName, customName)) {
            customName = aName;
            markChanged(false, true);
        }
    }

    /**
     * Writes each label under a prefixed key, e.g. index 3 becomes "N3" and index 259 becomes
     * "B3"; importLabels reverses this mapping.
     */
    private JSONObject labelsToJson() throws JSONException {
        JSONObject j = new JSONObject();

        for(int i = 0; i < labels.size(); ++i) {
            int key = labels.keyAt(i);
            String value = labels.valueAt(i);

            // Keys from 256 up are written with prefix B and without the offset
            String kcode = key < 256 ? "N" : "B";
            if(key >= 256)
                key -= 256;
            j.put(kcode + key, value);
        }
        return j;
    }

    private JSONArray parametersToJson() {
        JSONArray a = new JSONArray();
        for(ParamValue p : parameters)
            a.put(p.toJson());
        return a;
    }

    /**
     * Reads the raw text stored at the control's index, falling back to the text of a
     * UnitControlPair for this unit and control.
     */
    public String getParameterText(FixtureControl c) {
        return labelFor(c, 0, new UnitControlPair(this, c));
    }

    /**
     * Reads the edited label stored at the control's index plus 256, falling back to the text of a
     * UnitControlSubtypePair.
     */
    public String getParameterLabel(final FixtureControl c) {
        return labelFor(c, 256, new UnitControlSubtypePair(this, c));
    }

    /**
     * An empty stored value falls back to def.toString(), and a null control always gives an empty
     * string.
     */
    private String labelFor(final FixtureControl c, int obase, final Object def) {
        String v;
        if (c != null) {
            v = labels.get(c.getIndex() + obase);
            if (!UiUtils.isNotEmpty(v))
                v = def.toString();
        } else {
            v = "";
        }
        return v;
    }

    /**
     * Compares raw texts (offset 0) and falls back to the control's name, or to an empty string
     * when the control is null.
     */
    public static String sharedLabel(final FixtureControl c, List<Unit> units) {
        return sharedLabel(c, units, 0, c != null ? c.getName() : "");
    }

    /**
     * Returns the label only when every unit yields the same text, otherwise def; for example
     * "Hall" and "Hall" give "Hall", while "Hall" and "Door" give def, and a null or empty list or
     * a null control also gives def.
     */
    private static String sharedLabel(final FixtureControl c, List<Unit> units, int obase,
                                      final String def) {

        if (units == null || units.size() <= 0 || c == null)
            return def;

        final Unit fu = units.get(0);
        String v = fu.labelFor(c, obase, def);
        if (units.size() > 1) {
            for (Unit u : units) {
                String like = u.labelFor(c, obase, def);
                if (!UiUtils.equal(v, like))
                    return def;
            }
        }
        return v;
    }

    /**
     * Stores a raw text at the control's index without the 256 offset.
     */
    public void setLabelRaw(final String aLabel, final FixtureControl c) {
        setLabelAt(aLabel, c, 0);
    }

    /**
     * Stores an edited label at the control's index plus 256, the range getParameterLabel reads.
     */
    public void setLabel(final String aLabel, final FixtureControl c) {
        setLabelAt(aLabel, c, 256);
    }

    /**
     * An empty label deletes an existing entry; when there was nothing to delete the method
     * returns without marking the network dirty, and real changes mark it dirty without bumping
     * revisions or notifying.
     */
    private void setLabelAt(final String aLabel, final FixtureControl c, int obase) {
        if (c != null) {
            final int k = c.getIndex() + obase;
            if (UiUtils.isNotEmpty(aLabel)) {
                labels.put(k, aLabel);
            } else if (labels.get(k) != null) {
                labels.remove(k);
            } else {
                return;
            }
            markChanged(false, false);
        }
    }

    /**
     * Appends one Scene per array entry with positions counting on from the current list size, and
     * names each "unit_modeN" from its position after load, so any name read from JSON is
     * replaced.
     */
    private void loadModes(JSONArray a) {
        if (a != null) {
            for (int i=0; i < a.length(); i++) {
                Scene mode = new Scene(owner);
                mode.setPosition(modes.size());
                mode.load(a.optJSONObject(i));

                // The mode at position 0 is always a cycle mode
                if (mode.position() == 0)
                    mode.setCycle(true);

                modes.add(mode);
                mode.setName(String.format(Locale.US, "unit_mode%d", mode.position()+1));
                mode.setUnit(this);
            }
        }
    }

    /**
     * The export flag is passed on to each mode's serializer unchanged.
     */
    private JSONArray modesToJson(boolean export) {
        JSONArray a = new JSONArray();
        for (final Scene m : modes) {
            a.put(m.toJson(export));
        }
        return a;
    }

    /**
     * True when any one of the I/O failure, incompatible hardware or missing driver flags is
     * advertised.
     */
    public boolean hasIoFailure() {
        return hasAdvertisedFlag(AdvertisingFlags.ADV_UNIT_CONTROL_IO_FAILURE) ||
                hasAdvertisedFlag(AdvertisingFlags.ADV_UNIT_INCOMPATIBLE_HW) ||
                hasAdvertisedFlag(AdvertisingFlags.ADV_UNIT_MISSING_DRIVER);
    }

    public boolean hasBallastFailure() {
        return hasAdvertisedFlag(AdvertisingFlags.ADV_UNIT_BALLAST_FAILURE);
    }

    public boolean hasDriverFailure() {
        return hasAdvertisedFlag(AdvertisingFlags.ADV_UNIT_DRIVER_FAILURE);
    }

    /**
     * A ballast failure indicator control in the fixture takes precedence; without one the
     * advertised flags are checked in the order short circuit, current limit, open circuit, and
     * normal is returned when none match.
     */
    public BallastFailureControl.BallastFailureStatus getBallastStatus() {
        final BallastFailureControl c = fixture.getBallastFailureIndicator();

        if (c != null)
            return c.getStatus(state);

        return hasAdvertisedFlag(AdvertisingFlags.ADV_UNIT_SHORT_CIRCUIT) ?
                    BallastFailureControl.BallastFailureStatus.BallastFailureStatusShortCircuit :
                    hasAdvertisedFlag(AdvertisingFlags.ADV_UNIT_CURRENT_LIMIT) ?
                    BallastFailureControl.BallastFailureStatus.BallastFailureStatusCurrentLimit :
                    hasAdvertisedFlag(AdvertisingFlags.ADV_UNIT_OPEN_CIRCUIT) ?
                    BallastFailureControl.BallastFailureStatus.BallastFailureStatusOpenCircuit :
                    BallastFailureControl.BallastFailureStatus.BallastFailureStatusNormal;
    }

    /**
     * Only one flag can match at a time: the masked condition bits must equal the unit-condition
     * mode id combined with exactly this flag, so a condition carrying two flags matches neither
     * of them.
     */
    private boolean hasAdvertisedFlag(final AdvertisingFlags aFlag) {
        final int advdata = condition & AdvertisingFlags.ADV_UNIT_ALL_DATA_MASK.getValue();
        final int mode = AdvertisingFlags.ADV_MODE_ID_UNIT_CONDITION.getValue();

        return advdata == (mode | aFlag.getValue());
    }

    public int getLevelIndex() {
        return fixture.getColor(getState(), this, 1.0f);
    }

    @Override
    public boolean hasSecondary() {
        return (fixture.getDimmerControl() != null || fixture.getSortedControls().size() > 0);
    }

    public String getLevelText() {
        return formatLevel(getOutputLevel(), this);
    }

    /**
     * Returns the lux control's packed value for the current state, or 0 when the fixture has no
     * lux control.
     */
    public int getOutputLevel() {
        final FixtureControl l = fixture.getLuxControl();
        return l != null ? (int)(l.packValue(getState())) : 0;
    }

    /**
     * Gives an empty string for values of 0 or less, "N lux" for fixtures outside the default
     * owner slot, and otherwise a percentage with the raw byte; e.g. 128 gives origValue 127 and
     * 127*100/256+1 = 50, so "50% [127]", while any value above 255 is clamped to 254 and gives
     * "100% [254]".
     */
    public static String formatLevel(int aValue, final Unit aUnit) {
        String text = "";
        final boolean percent = (aUnit != null && aUnit.getFixture().isDefaultOwnerSlot());
        if (aValue > 0) {
            if (!percent) {
                text = String.format(Locale.US, "%d lux", aValue);
            } else {
                final int origValue = aValue > 255 ? 254 : aValue - 1;
                final int level = origValue * 100 / 256 + (origValue > 0 ? 1 : 0);
                text = String.format(Locale.US,"%d%% [%d]", level, origValue);
            }
        }
        return text;
    }

    /**
     * applyState accepts new states only while this holds: the unit is online and its priority is
     * not emergency.
     */
    public boolean isControlEnabled() {
        return online && controlPriority != ControlPriority.ControlPriorityEmergency.getValue();
    }

    /**
     * Hands the command straight to the gateway manager's activatePulse with this unit and the
     * save flag.
     */
    public void sendCommand(int aCmd, boolean aSave) {
        owner.getGatewayManager().activatePulse(this, aCmd, aSave);
    }

    /**
     * Looks at stored parameter values whose fixture Parameter has the given value type and
     * replaces each whose value parses in base 10 to aReference; e.g. a group parameter "5"
     * becomes "7" when setGroup moves group 5 to 7, and a reference of 0 or less changes nothing.
     */
    private boolean setParameterValueFor(final ParameterValueType aPvt, int aReference, String aValue) {
        boolean changed = false;
        if (parameters != null && parameters.size() > 0 && aReference > 0) {
            for (final ParamValue p : parameters) {
                final Parameter rp = fixture != null ? fixture.findParameterByTag(p.getTag()) : null;
                if (rp != null && aPvt == rp.getValueType()) {
                    if (aReference == UiUtils.parseInt(p.getValue(), 10)) {
                        changed = true;
                        p.setValue(aValue);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Returns NaN when no reading has been stored for that key.
     */
    public double getSensorValue(int aSensorType) {
        return sensorValues.containsKey(aSensorType) ? sensorValues.get(aSensorType) : Double.NaN;
    }

    /**
     * Returns the live map, not a copy, so callers see later refreshes.
     */
    public Map<Object, Double> getSensorValues() {
        return sensorValues;
    }

    /**
     * Sensor-type fixtures store each unlinked sensor control by relay index, and each group value
     * under the relay index of the sensor that readSensorGroupValue reports through the
     * one-element array; other fixtures store their lux and presence values by sensor key. Entries
     * are only added or overwritten, never removed.
     */
    private void refreshSensorValues() {
        if (fixture.isSensorType()) {
            for (final FixtureControl c : fixture.getControls()) {
                if (c.getControlType() == FixtureControlType.FixtureControlTypeSensor) {
                    final SensorFixtureControl s = (SensorFixtureControl) c;
                    if (!s.isLinked())
                        sensorValues.put(s.getRelayIndex(), s.readValue(state));
                } else if (c.getControlType() == FixtureControlType.FixtureControlTypeSensorGroupValue) {
                    SensorFixtureControl [] arr = new SensorFixtureControl[1];
                    double value = ((SensorGroupValueFixtureControl) c).readSensorGroupValue(state, arr);
                    final SensorFixtureControl sensor = arr[0];
                    if (sensor != null)
                        sensorValues.put(sensor.getRelayIndex(), value);
                }
            }
        } else {
            for (final FixtureControl c : fixture.getControls()) {
                switch (c.getControlType()) {
                    case FixtureControlTypeLux:
                    case FixtureControlTypePresence:
                        sensorValues.put(c.getSensorKey(), (double) c.packValue(state));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Linear search by tag; returns null when no value has been stored for that tag.
     */
    private ParamValue findParameter(int aId) {
        for (final ParamValue p : parameters) {
            if (p.getTag() == aId)
                return p;
        }
        return null;
    }

    /**
     * A stored value overrides the parameter's own default value.
     */
    public String getParameterValue(final Parameter aP) {
        ParamValue p = findParameter(aP.getTag());
        return (p != null) ? p.getValue() : aP.getValue();
    }

    @Override
    public boolean hasEnabled() {
        return fixture.getWhiteColorBalanceControl() != null;
    }

    @Override
    public boolean hasAuxLevel() {
        return fixture.getVerticalControl() != null;
    }

    /**
     * When the fixture has a temperature control, writes its minimum and maximum into i[0] and
     * i[1], so a non-null array needs at least two slots; a null array just checks for the
     * control.
     */
    @Override
    public boolean containsAll(int [] i) {
        final TemperatureControl temp = fixture.getTemperatureControl();
        if (temp != null) {
            if (i != null) {
                i[0] = temp.getMinValue();
                i[1] = temp.getMaxValue();
            }
            return true;
        }
        return false;
    }

    /**
     * An overheat indicator control takes precedence; otherwise the advertised overheated flag
     * decides.
     */
    public TemperatureStatus getTemperatureStatus() {
        final OverheatControl overheat = fixture.getOverheatIndicator();
        return overheat != null ? overheat.getLevel(state) :
                hasAdvertisedFlag(AdvertisingFlags.ADV_UNIT_OVERHEATED) ? TemperatureStatus.TemperatureStatusIsOverheated
                        : TemperatureStatus.TemperatureStatusNormal;
    }

    /**
     * An offline unit always reports no presence, whatever its last state says.
     */
    public PresenceStatus getPresenceStatus() {
        if (!online)
            return PresenceStatus.PresenceStatusNone;

        final FixtureControl sfc = fixture.getPresenceControl();
        return sfc != null ? PresenceStatus.fromValue((int) sfc.packValue(getState())) : PresenceStatus.PresenceStatusNone;
    }

    public boolean hasLevelControl() {
        return fixture.getDimmerControl() != null;
    }

    @Override
    public boolean hasSensor() {
        return fixture.getWhiteControl() != null;
    }

    @Override
    public boolean hasMultiple() {
        return fixture.getSortedControls().size() > 0 || fixture.getControlsSnapshot().size() > 1;
    }

    /**
     * Requires a known address, a non-switch fixture and a fixture id other than 300000.
     */
    public boolean hasTimeoutSensor() {
        return address != null && !fixture.isSwitchType() && fixture.getId() != 300000;
    }

    /**
     * Switch fixtures qualify only for the three listed faceplate subtypes, which honour the
     * override; other fixtures defer to isProfileFixtureId.
     */
    public boolean isFaceplateSwitch() {
        if (fixture.isSwitchType()) {
            switch (getSubtype()) {
                case DolphinFaceplateFourPushButtons:
                case DolphinFaceplateTwoPushButtons:
                case DolphinFaceplateTwoPushButtonsOneRocker:
                    return true;
                default:
                    return false;
            }
        }
        return fixture.isProfileFixtureId();
    }

    /**
     * Battery switches, push button fixtures and any fixture with buttons or a push button control
     * count as push switches.
     */
    public boolean isPushSwitch() {
        final FixtureType ft = fixture.getType();
        return ft == FixtureType.FixtureTypeBatterySwitch ||
                ft == FixtureType.FixtureTypePushButton ||
                fixture.getButtons().size() > 0 || fixture.hasPushButton();
    }

    public boolean hasControls() {
        return fixture.hasSensorValue() ||
                fixture.getLuxControl() != null ||
                fixture.hasPresenceSensor();
    }

    @Override
    public boolean isSwitchable() {
        return fixture.getDimmerControl() != null;
    }

    /**
     * Average level of the current state; toggle treats any value above 0 as on.
     */
    @Override
    public float getRange() {
        return fixture.averageLevel(getState());
    }

    @Override
    public int getCount() {
        return fixture.applyWhiteBalance(getState(), this, 1.0f);
    }

    /**
     * Converts the temperature control's packed value back through fromLevel, or gives 0 without
     * such a control.
     */
    @Override
    public int getIndex() {
        final TemperatureControl tc = fixture.getTemperatureControl();
        return tc != null ? tc.fromLevel((int)(tc.packValue(getState()))) : 0;
    }

    @Override
    public float getBrightness() {
        final FixtureControl oc = fixture.getWhiteControl();
        return oc != null ? oc.toNormalized((int)oc.packValue(getState())) : 0;
    }

    /**
     * Falls back to XyControl's default point when the fixture has no xy control.
     */
    @Override
    public PointF getPosition() {
        final XyControl oc = fixture.getXyControl();
        return oc != null ? oc.unpackXy((int)(oc.packValue(getState()))) : XyControl.getDefaultPoint();
    }

    @Override
    public float getOffset() {
        final FixtureControl c = fixture.getVerticalControl();
        return c != null ? c.toNormalized((int)c.packValue(getState())) : 0;
    }

    @Override
    public float getLevel() {
        final FixtureControl c = fixture.getWhiteColorBalanceControl();
        return c != null ? c.toNormalized((int)c.packValue(getState())) : 0.5f;
    }

    /**
     * Treats ColorSupport ordinals as bits: with both a color and an xy control the result is
     * values()[HS.ordinal() | XY.ordinal()], so the enum order must keep that index meaningful.
     */
    @Override
    public ColorSupport getStatus() {
        ColorSupport r = ColorSupport.ColorSupportNone;
        if (fixture.getColorControl() != null)
            r = ColorSupport.values()[r.ordinal() | ColorSupport.ColorSupportHS.ordinal()];
        if (fixture.getXyControl() != null)
            r = ColorSupport.values()[r.ordinal() | ColorSupport.ColorSupportXY.ordinal()];
        return r;
    }

    /**
     * Writes into a copy of the state so an ignored request leaves the current state untouched; a
     * discrete control with mask 1 gets 1 for any positive value, others get mask*value truncated,
     * e.g. mask 255 and 0.5 give 127.
     */
    @Override
    public void applyLevel(float value) {
        final State base = getState();
        if (base == null)
            return;

        final State ns = base.copy();
        for (final FixtureControl c : fixture.getBrightnessControls()) {
            final boolean binary = c.isDiscrete() && c.getMask() == 1;
            c.writeData(binary ? (value > 0 ? 1 : 0) : (int)(c.getMask() * value), ns);
        }
        applyState(ns, null);
    }

    /**
     * Switches off when the average level is above 0, otherwise restores the startup level.
     */
    @Override
    public void toggle() {
        if (getRange() > 0)
            applyLevel(0);
        else
            restoreStartupLevel();
    }

    @Override
    public void setLevel(float level) {
        applyLevel(level);
    }

    /**
     * Raw levels run 0..255, as the gateway's level byte does.
     */
    @Override
    public void setRawLevel(int rawLevel) {
        // Maps the 0..255 raw level onto 0..1, e.g. 255 gives 1.0 and 128 about 0.502.
        applyLevel(rawLevel / 255f);
    }

    @Override
    public void setAuxRawLevel(int rawLevel) {
        // Same 0..255 to 0..1 mapping, applied to the vertical control.
        setAuxLevel(rawLevel / 255f);
    }

    /**
     * Hue and saturation in 0..1, at full value.
     */
    @Override
    public void setColor(float hue, float sat) {
        // Scales hue to the 0..360 degrees that Color.HSVToColor expects.
        setColorValue(Color.HSVToColor(new float[] {hue * 360f, sat, 1f}));
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

    /**
     * When the fixture also has a color control, the color source control is switched to RGB in
     * the same state so both changes reach the gateway together.
     */
    @Override
    public void setBrightness(float aLevel) {
        final FixtureControl c = fixture.getWhiteControl();
        final State base = getState();

        if (c != null && base != null) {
            final State ns = base.copy();
            final FixtureControl colorSlave = fixture.getColorSourceControl();

            c.writeData(c.fromNormalized(aLevel), ns);

            if (colorSlave != null && fixture.getColorControl() != null) {
                colorSlave.writeData(FixtureColorSource.FixtureColorSourceRGB.ordinal(), ns);
            }

            applyState(ns, null);
        }
    }

    @Override
    public void setAuxLevel(float aLevel) {
        final FixtureControl c = fixture.getVerticalControl();
        final State base = getState();

        if (c != null && base != null) {
            final State ns = base.copy();
            c.writeData(c.fromNormalized(aLevel), ns);
            applyState(ns, null);
        }
    }

    @Override
    public void setTertiaryLevel(float aLevel) {
        final FixtureControl c = fixture.getWhiteColorBalanceControl();
        final State base = getState();

        if (c != null && base != null) {
            final State ns = base.copy();
            c.writeData(c.fromNormalized(aLevel), ns);
            applyState(ns, null);
        }
    }

    /**
     * Does nothing when the fixture has no xy control.
     */
    @Override
    public void setXy(float aX, float aY) {
        if (fixture.getXyControl() != null)
            applyState(fixture.applyXyColor(aX, aY, this, getState()), null);
    }

    @Override
    public void setColorValue(int aLevel) {
        // Does nothing when the fixture has no light image.
        if (fixture.getLightImage() != null)
            applyState(fixture.applyRgb(aLevel, this, getState()), null);
    }

    @Override
    public void setTemperature(int aLevel) {
        if (fixture.getTemperatureControl() != null)
            applyState(fixture.applyTemperature(aLevel, getState()), null);
    }

    public void setState(final State aState) {
        applyState(aState, null);
    }

    /**
     * Takes a state reported by the device; unlike applyState it ignores the control-enabled check
     * and never queues a gateway update, so the report is not echoed back. An undefined condition
     * keeps the previous one, an offline unit drops its scene, and a null result from ensureState
     * discards the whole report.
     */
    public void setStateFromAir(final State aState, int aSceneIndex, boolean aOnline,
                                boolean aOn, int aPriority, int aCondition) {

        final State ns = fixture.ensureState(aState);
        if (ns != null) {
            CasaLog.info(String.format(Locale.US, "Unit.setStateFromAir %s[%d] => sid=%d, on=%s, online=%s, pri=%d, con=%d, state=%s, stvalues={%s}",
                    name(), deviceId, aSceneIndex, aOn, aOnline, aPriority, aCondition, ns, fixture.describeState(ns)));

            state = ns;
            controlPriority = aPriority;
            online = aOnline;
            on = aOn;

            if (aCondition != AdvertisingFlags.ADV_UNIT_UNDEFINED.getValue())
                condition = aCondition;

            setScene(!online ? 0 : aSceneIndex);
            setSavedLevel(getRange());
            refreshSensorValues();
            notifyStateChanged();
        }
    }

    /**
     * Ignores null states, units that are offline or under emergency priority, and repeats where
     * both the state and the scene id are unchanged. The state is stored before setSavedLevel
     * because getRange reads it; the scene is kept only while online, and the update is queued
     * only while online.
     */
    public void applyState(final State aState, final Scene2 aScene) {
        if (isControlEnabled() && aState != null) {
            final int sceneId = aScene != null ? aScene.getSceneId() : 0;

            if (!UiUtils.equal(state, aState) || sceneId != scene) {
                state = fixture.ensureState(aState);

                CasaLog.info(String.format(Locale.US, "Unit.setState %s[%d] => sid=%d, state=%s, stvalues={%s}",
                        name(), deviceId, sceneId, state, fixture.describeState(state)));

                setSavedLevel(getRange());
                setScene(isOnline() && aScene != null ? aScene.getSceneId() : 0);

                controlPriority = ControlPriority.ControlPriorityManual.getValue();
                notifyStateChanged();

                if (isOnline())
                    owner.getGatewayManager().queueUpdate(this, state, aScene);
            }
        }
    }

    /**
     * Assigns the new id before refreshing, so the old scene's refreshState and the new scene's
     * resyncState both see this unit under the new scene.
     */
    private void setScene(int scene) {
        if (this.scene != scene) {
            final Scene2 os = owner.getSceneById(this.scene);
            final Scene2 ns = owner.getSceneById(scene);

            this.scene = scene;

            if (os != null)
                os.refreshState();
            if (ns != null)
                ns.resyncState();
        }
    }

    public int getScene() {
        return scene;
    }

    /**
     * Builds four modes: the first is a cycle mode holding the fixture's default state, the other
     * three hold the off state. For one platform variant it also starts in last-level mode with a
     * minimum on level of 0.333; other variants use the default mode and 0.
     */
    public void initModes() {
        final State s = fixture.createOffState();

        Scene mode = new Scene(owner);
        mode.setPosition(0);
        mode.setName("unit_mode1");
        mode.setCycle(true);
        mode.setState(fixture.defaultState());
        mode.setUnit(this);
        modes.add(mode);

        mode = new Scene(owner);
        mode.setPosition(1);
        mode.setName("unit_mode2");
        mode.setCycle(false);
        mode.setState(s);
        mode.setUnit(this);
        modes.add(mode);

        mode = new Scene(owner);
        mode.setPosition(2);
        mode.setName("unit_mode3");
        mode.setCycle(false);
        mode.setState(s);
        mode.setUnit(this);
        modes.add(mode);

        mode = new Scene(owner);
        mode.setPosition(3);
        mode.setName("unit_mode4");
        mode.setCycle(false);
        mode.setState(s);
        mode.setUnit(this);
        modes.add(mode);

        if (fixture.hasSmartSwitch()) {
            smartSwitch = new SmartSwitch(this, (isSwitchable() ?
                    ControlActionType.ControlActionTypeDimAndSave : ControlActionType.ControlActionTypeNone));
        }

        final DeviceVariants.Variant variant = getNetwork().getPlatform();
        startupMode = variant == DeviceVariants.Variant.Occhio ?
                    UnitStartupMode.UnitStartupModeLast : UnitStartupMode.UnitStartupModeDefault;

        minOnLevel = variant == DeviceVariants.Variant.Occhio ? 0.333f : 0;
        minLevel = 0;
        maxLevel = 1;
    }

    /**
     * Releases every attached control object and clears the beacon's scene.
     */
    public void release() {
        if (smartSwitch != null)
            smartSwitch.release();
        for (final ControlNode n: pushButtons) {
            if (n != null)
                n.release();
        }
        if (rotarySwitch != null)
            rotarySwitch.release();
        if (presenceSensor != null)
            presenceSensor.release();
        if (switchConfig != null)
            switchConfig.release();
        if (beacon != null)
            beacon.setScene(null);
    }

    /**
     * Binds the scene, unit and group ids that the actions loaded from JSON, once the network holds
     * them.
     */
    public void resolveReferences() {
        // The switch config is refreshed instead, since the other objects resolve their own ids.
        if (smartSwitch != null)
            smartSwitch.resolveReferences();
        for (final ControlNode n : pushButtons) {
            if (n != null)
                n.resolveReferences();
        }
        if (rotarySwitch != null)
            rotarySwitch.resolveReferences();
        if (presenceSensor != null)
            presenceSensor.resolveReferences();
        if (switchConfig != null)
            switchConfig.refreshAll();
    }

    /**
     * Checks the smart switch, then push buttons in slot order, then the rotary switch and
     * presence sensor; the first that claims the button wins, and null means none does.
     */
    ControlAction findControlFor(int aButton) {
        if (smartSwitch != null && smartSwitch.isControlFor(aButton))
            return smartSwitch;
        if (pushButtons != null) {
            for (final ControlNode n : pushButtons) {
                if (n != null && n.isControlFor(aButton))
                    return n;
            }
        }
        if (rotarySwitch != null && rotarySwitch.isControlFor(aButton))
            return rotarySwitch;
        if (presenceSensor != null && presenceSensor.isControlFor(aButton))
            return presenceSensor;
        return null;
    }

    /**
     * Clears every reference to the group from the switch config, push buttons, rotary switch and
     * group-typed parameters, then bumps the revisions once if anything changed.
     */
    public void refreshForGroup(final Cell aGroup) {
        boolean changes = false;

        if (switchConfig != null && switchConfig.clearAction(aGroup))
            changes = true;
        for (final ControlNode n : pushButtons) {
            if (n != null) {
                if (n.removeGroup(aGroup))
                    changes = true;
            }
        }
        if (rotarySwitch != null)
            if (rotarySwitch.removeGroup(aGroup))
                changes = true;
        if (aGroup != null)
            if (setParameterValueFor(ParameterValueType.ParameterValueTypeGroup, aGroup.getGroupId(), ""))
                changes = true;

        if (changes)
            markChanged(true, false);
    }

    /**
     * Same pruning as refreshForGroup for a deleted scene, also covering the smart switch,
     * presence sensor and scene-typed parameters.
     */
    public void refreshForScene(final Scene2 aScene) {
        boolean changes = false;
        if (smartSwitch != null && smartSwitch.removeScene(aScene))
            changes = true;
        for (final ControlNode n : pushButtons) {
            if (n != null) {
                if (n.removeScene(aScene))
                    changes = true;
            }
        }
        if (rotarySwitch != null)
            if (rotarySwitch.removeScene(aScene))
                changes = true;
        if (presenceSensor != null)
            if (presenceSensor.removeScene(aScene))
                changes = true;
        if (switchConfig != null && switchConfig.clearAction(aScene))
            changes = true;
        if (aScene != null && setParameterValueFor(ParameterValueType.ParameterValueTypeScene, aScene.getSceneId(), ""))
            changes = true;

        if (changes)
            markChanged(true, false);
    }

    /**
     * aUnit must be non-null because its device id is read; a link to the removed unit is cleared
     * as well.
     */
    public void onUnitRemoved(final Unit aUnit) {
        boolean changed = false;
        if (switchConfig != null && switchConfig.clearAction(aUnit))
            changed = true;
        for (final ControlNode n : pushButtons) {
            if (n != null) {
                if (n.removeUnit(aUnit))
                    changed = true;
            }
        }
        if (rotarySwitch != null)
            if (rotarySwitch.removeUnit(aUnit))
                changed = true;
        if (linkedUnitId == aUnit.getDeviceId()) {
            linkedUnitId = 0;
            changed = true;
        }
        if (changed)
            markChanged(true, false);
    }

    /**
     * Returns the owner's activity, which also serves as the platform and context for switch
     * config and details.
     */
    public Casa getNetwork() { return owner.getActivity(); }

    public Network2 getOwner() {
        return owner;
    }

    public void notifyStateChanged() {
        owner.postEvent(EventType.unitStateWasChanged, this);
    }

    /**
     * The CPU type follows the device, falling back to unknown when it is cleared.
     */
    public void setDevice(GatewayInfo aDevice) {
        if (aDevice != device) {
            device = aDevice;
            cpu = device != null ? device.getCpuType() : CpuType.CPU_unknown;
            this.notifyStateChanged();
        }
    }

    public boolean isOn() { return on; }
    public boolean isOnline() { return online; }

    public int getControlPriority() {
        return controlPriority;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int aCondition) {
        condition = aCondition;
    }

    /**
     * Creates a GatewayBase for this unit on first use, so this never returns null.
     */
    public GatewayInfo getDevice() {
        if (device == null)
            device = new GatewayBase(this);
        return device;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean aHidden) {
        hidden = aHidden;
    }

    /**
     * True for a unit that has an address but is currently offline.
     */
    public boolean isAddressed() {
        return address != null && !isOnline();
    }

    /**
     * Zero or negative levels are ignored so switching off keeps the last on level.
     */
    public void setSavedLevel(float aLevel) {
        if (aLevel > 0)
            savedLevel = aLevel;
    }

    public boolean hasUsableAddress() {
        return address != null && !fixture.isSpecialId();
    }

    @Override
    public boolean isSensorOnly() {
        return false;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public MacAddress getAddress() {
        return address;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getGroupId() {
        return groupId;
    }

    public boolean isPushButtonToggleDisabled() {
        return pushButtonToggleDisabled;
    }

    public void setPushButtonToggleDisabled(boolean aToggle) {
        if (pushButtonToggleDisabled != aToggle) {
            pushButtonToggleDisabled = aToggle;
            markChanged(true, true);
        }
    }

    /**
     * Creates an empty SwitchConfig on first use and keeps it.
     */
    public SwitchConfig getSwitchConfig() {
        if (switchConfig == null)
            switchConfig = new SwitchConfig(getNetwork(), this);
        return switchConfig;
    }

    public void setSwitchConfig(SwitchConfig aConfig) {
        switchConfig = aConfig;
        markChanged(true, false);
    }

    /**
     * A null fixture is ignored so the fixture is never null.
     */
    public void setFixture(final Fixture aFixture) {
        if (aFixture != null)
            fixture = aFixture;
    }

    @Override
    public String getLabel() { return null; }

    public int getCategory() {
        return 0;
    }

    public int getFirmware() {
        return firmware;
    }

    /**
     * With last-level restore and a saved level, that level is used, raised to minOnLevel in
     * last-level startup mode: e.g. saved 0.2 with minOnLevel 0.333 gives 0.333. Without a saved
     * level or restore support it goes to full level 1.
     */
    @Override
    public void restoreStartupLevel() {
        float l;
        if (owner.restoresLastLevel() && (l = savedLevel) > 0) {
            if (startupMode == UnitStartupMode.UnitStartupModeLast)
                l = Math.max(l, minOnLevel);
        } else {
            l = 1;
        }
        applyLevel(l);
    }

    public Fixture getFixture() {
        return fixture;
    }

    public Fixture getOverride() {
        return override;
    }

    /**
     * Stores the normalized state back, so later reads see what ensureState returned.
     */
    public State getState() {
        return state = fixture.ensureState(state);
    }

    public Unit getLinkedUnit() {
        return linkedUnitId > 0 ? owner.getUnitById(linkedUnitId) : null;
    }

    public FaceplateType getSubtype() {
        return override != null ? override.getFaceplate() : fixture.getFaceplate();
    }

    /**
     * Acts when clearing an existing link or when the requested unit differs from the one the
     * stored id resolves to; the link is kept as the unit's device id.
     */
    public void setLinkedUnit(Unit aLinkedUnit) {
        if (aLinkedUnit == null && linkedUnitId > 0 ||
                getLinkedUnit() != aLinkedUnit) {

            linkedUnitId = aLinkedUnit != null ? aLinkedUnit.getDeviceId() : 0;
            markChanged(true, true);
        }
    }

    public CpuType getCpuType() {
        return cpu;
    }

    public int getRevision() {
        return revision;
    }

    public int getHueId() {
        return hueId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public ControlImage getImage2() {
        return image;
    }

    @Override
    public Bitmap getImage() {
        return getBitmap();
    }

    /**
     * Priority order is image placeholder, then override image, then the fixture's own bitmap.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = getCustomBitmap();
        return bitmap != null ? bitmap :
                fixture.getBitmap();
    }

    public Bitmap getCustomBitmap() {
        if (image != null)
            return image.getPlaceholder();
        return override != null ? override.getImage() : null;
    }

    /**
     * The override's button list is used only for switch fixtures.
     */
    public List<ButtonConfig> getChannels() {
        Fixture f = override != null && fixture.isSwitchType() ? override : fixture;
        return f.getButtons();
    }

    @Override
    public int position() {
        return position;
    }

    /**
     * Without aForce the new position is stored but the network is not marked dirty.
     */
    @Override
    public void setPosition(int aPosition, boolean aForce) {
        if (aPosition != position) {
            position = aPosition;
            if (aForce)
                markChanged(false, false);
        }
    }

    public float getMinOnLevel() {
        return minOnLevel;
    }

    public UnitStartupMode getStartupMode() {
        return startupMode;
    }

    public ManualControlBehaviour getBehaviour() {
        return behaviour;
    }

    public List<Scene> getModes() {
        return new ArrayList<>(modes);
    }

    public void setMinOnLevel(float aLevel) {
        if (minOnLevel != aLevel) {
            minOnLevel = aLevel;
            markChanged(true, false);
        }
    }

    public void setStartupMode(final UnitStartupMode aMode) {
        if (aMode != null && aMode != startupMode) {
            startupMode = aMode;
            markChanged(true, false);
        }
    }

    public void setBehaviour(final ManualControlBehaviour aBehaviour) {
        if (aBehaviour != behaviour) {
            behaviour = aBehaviour;
            markChanged(true, false);
        }
    }

    public float getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(float aLevel) {
        if (aLevel != minLevel) {
            minLevel = aLevel;
            markChanged(true,true);
        }
    }

    public float getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(float aLevel) {
        if (aLevel != maxLevel) {
            maxLevel = aLevel;
            markChanged(true, true);
        }
    }

    public float getGain() {
        return gain;
    }

    /**
     * A string that resolveString returns as a different object counts as resolved; otherwise a
     * positive type formats through UiUtils and anything else is returned as given.
     */
    @Override
    public String formatValue(String aValue, int aType, Casa activity) {
        if (fixture != null) {
            final String value = fixture.resolveString(aValue);
            if (value != aValue) return value;
        }
        return aType > 0 ? UiUtils.formatType(activity, aType) : aValue;
    }

    public int getType() {
        return type;
    }

    /**
     * An empty slot yields a new ControlNode that is not stored, so callers must pass it to
     * setPushButton to keep it; an out-of-range index gives null.
     */
    public ControlNode getPushButton(int aButton) {
        if (aButton >= 0 && aButton < pushButtons.length) {
            final ControlNode n = pushButtons[aButton];
            return n != null ? n : new ControlNode(this, (isSwitchable() ?
                    ControlActionType.ControlActionTypeControlUnit : ControlActionType.ControlActionTypeNone));
        }
        return null;
    }

    public Beacon getBeacon() {
        return beacon;
    }

    public void setGain(float aGain) {
        if (gain != aGain) {
            gain = aGain;
            markChanged(true, false);
        }
    }

    public UnitDetails getDetails() {
        if (details == null)
            details = UnitDetails.of(this, getNetwork());
        return details;
    }

    public void addDetail(String aTag, String aKey, Object aValue) {
        if (details == null)
            details = UnitDetails.of(this, getNetwork());

        // A null tag is stored under "~".
        details.putNested(aTag == null ? "~" : aTag, aKey, aValue);
    }

    /**
     * Returns a fresh, unstored SensorSettings when none is set, so changes to it are lost unless
     * passed to setDaylightSensor.
     */
    public SensorSettings getDaylight() {
        return daylightSensor != null ? daylightSensor : new SensorSettings();
    }

    /**
     * A positive appearance id clears the custom image, and setImage with an image clears the
     * override, so only one of the two is kept. On switch fixtures the switch config is trimmed to
     * the new button count and the revisions are bumped.
     */
    public void setOverride(final Fixture aOverride) {
        if (override != aOverride) {
            override = aOverride;
            appearance = override != null ? override.getId() : 0;
            if (appearance > 0)
                setImage((ControlImage)null);
            if (fixture.isSwitchType()) {
                // The switch configuration follows the button count of the override
                getSwitchConfig().removeEntries(getChannels().size());
                markChanged(true, true);
            } else {
                markChanged(false, true);
            }
        }
    }

    public boolean isSuppressed() {
        return suppressChanges;
    }

    public void setSuppressChanges(final boolean aFlag) {
        suppressChanges = aFlag;
    }

    /**
     * notify posts unitWasChanged; changedProps bumps both revision counters and calls the owner's
     * handleRevisionLimit once revision reaches 2000; every unsuppressed call marks the owner
     * dirty.
     */
    public void markChanged(boolean changedProps, boolean notify) {
        if (suppressChanges)
            return;

        if (notify)
            owner.postEvent(EventType.unitWasChanged, this);

        if (changedProps) {
            revision++;
            configRevision++;

            if (revision >= 2000)
                owner.handleRevisionLimit();
        }

        owner.markDirty();
    }

    /**
     * Releases the custom image and drops the device before telling the owner that the unit is
     * detached.
     */
    public void detach() {
        if (image != null)
            image.release();
        device = null;
        owner.onUnitDetached(this);
    }

    /**
     * Clears the runtime fields only, leaving the configuration and the stored state as they are.
     */
    public void reset(boolean aNotify) {
        online = false;
        controlPriority = ControlPriority.ControlPriorityUndefined.getValue();
        scene = 0;
        device = null;
        condition = 0;
        if (aNotify && owner != null)
            notifyStateChanged();
    }

    /**
     * Marks dirty without the changedProps flag so setting the revision does not bump it again.
     */
    public void setRevision(int aRevision) {
        if (aRevision != revision) {
            revision = aRevision;
            markChanged(false, false);
        }
    }

    public void setConfigRevision(int aRevision) {
        if (aRevision != configRevision) {
            configRevision = aRevision;
            markChanged(false, false);
        }
    }

    /**
     * Values of 0 or less are ignored, and the change is not marked dirty.
     */
    public void setFirmware(int aVersion) {
        if (aVersion > 0 && aVersion != firmware) {
            firmware = aVersion;
        }
    }

    /**
     * The previous image is released before being replaced; a new image clears the override and is
     * bound to the owner network.
     */
    public void setImage(final ControlImage aImage) {
        if (aImage != image) {
            if (image != null) image.release();
            image = aImage;
            if (image != null) setOverride((Fixture)null);
            if (image != null) image.setNetwork(owner);
            markChanged(false, true);
        }
    }

    public void setDeviceId(int aId) {
        if (aId != deviceId) {
            deviceId = aId;
            markChanged(false, false);
        }
    }

    public void setHueId(int aId) {
        if (aId != hueId) {
            hueId = aId;
            markChanged(false, false);
        }
    }

    public void setType(int aType) {
        type = aType;
    }

    /**
     * When moving from one positive group to another, every unit's group-typed parameters pointing
     * at the old id are rewritten first, because that call comes first in the condition; only
     * other units are marked changed there, and only when notifying on an initialized network.
     */
    public void setGroup(final int aId, boolean aNotify) {
        if (groupId != aId) {
            if (groupId > 0 && aId > 0) {
                for (final Unit u : owner.getUnits()) {
                    if (u.setParameterValueFor(ParameterValueType.ParameterValueTypeGroup, groupId, Integer.toString(aId))
                            && u != this && aNotify && owner.isInitialized())
                        u.markChanged(true, false);
                }
            }
            groupId = aId;
            if (aNotify && owner.isInitialized())
                markChanged(true, false);
        }
    }

    public void setTimeout(int aTimeout) {
        if (aTimeout != timeout) {
            timeout = aTimeout;
            markChanged(true, false);
        }
    }

    public void setAddress(MacAddress aAddress) {
        if (!UiUtils.equal(aAddress, address)) {
            address = aAddress;
            markChanged(false, false);
        }
    }

    /**
     * Going offline always clears the scene, even when the unit was already offline.
     */
    public void setOnline(boolean aOnline) {
        if (online != aOnline) {
            online = aOnline;
            notifyStateChanged();
        }
        if (!aOnline) {
            setScene(0);
        }
    }

    public void setSecurityKey(String aKey) {
        securityKey = aKey;
    }

    public void setSequenceCounter(int aCounter) {
        sequenceCounter = aCounter;
    }

    /**
     * Does nothing; reset(boolean) is the one that clears runtime state.
     */
    @Override
    public void reset() {

    }

    @Override
    public List<Unit> getUnits() {
        // Returns a new list holding only this unit.
        List<Unit> result = new ArrayList<>();
        result.add(this);

        return result;
    }

    /**
     * Writes 1 while pressed and 0 on release into the button-like control with this element
     * index.
     */
    public void setPressed(int aElement, boolean aPressed) {
        // Picks the first sorted control whose channel count equals aElement, writes into a copy
        // of the state and applies it; nothing happens without a match or a state.
        final State base = getState();
        for (final FixtureControl c : fixture.getSortedControls()) {
            if (c.getChannelCount() == aElement && base != null) {
                final State ns = base.copy();
                c.writeData(aPressed ? 1 : 0, ns);
                applyState(ns, null);
                return;
            }
        }
    }

    public SmartSwitch getSmartSwitch() {
        return smartSwitch;
    }

    /**
     * Created on first use with control-unit actions for switchable units, none otherwise.
     */
    public DeviceUnit getRotarySwitchOrCreate() {
        if (rotarySwitch == null) {
            rotarySwitch = new DeviceUnit(this, isSwitchable() ?
                    ControlActionType.ControlActionTypeControlUnit : ControlActionType.ControlActionTypeNone);
        }
        return rotarySwitch;
    }

    public SubFixture getPresenceSensorOrCreate() {
        if (presenceSensor == null) {
            presenceSensor = new SubFixture(this);
            presenceSensor.setType(ControlActionType.ControlActionTypeNone);
        }
        return presenceSensor;
    }

    public void setRotarySwitch(DeviceUnit aRotarySwitch) {
        if (!UiUtils.equal(rotarySwitch, aRotarySwitch)) {
            rotarySwitch = aRotarySwitch;
            markChanged(true, true);
        }
    }

    /**
     * Null becomes an empty string. Only write-direction parameters bump the revisions, while
     * read-direction parameters post parameterValueChanged on every call, even when the value is
     * unchanged.
     */
    public void setParameter(String aValue, Parameter aParameter) {
        // Stored parameter values are trimmed
        final String value = aValue == null ? "" : aValue.trim();
        ParamValue p = findParameter(aParameter.getTag());

        if (p == null || !UiUtils.equal(p.getValue(), value)) {
            if (p != null) {
                p.setValue(value);
            } else {
                p = new ParamValue(this, aParameter.getTag(), value);
                parameters.add(p);
            }

            if (aParameter.getDirection() == ParameterDirection.ParameterDirectionWrite)
                markChanged(true, false);
        }

        if (aParameter.getDirection() == ParameterDirection.ParameterDirectionRead)
            owner.postEvent(EventType.parameterValueChanged, p);
    }

    public void setPresenceSensor(SubFixture aSensor) {
        if (!UiUtils.equal(presenceSensor, aSensor)) {
            presenceSensor = aSensor;
            markChanged(true, false);
        }
    }

    public void setSmartSwitch(SmartSwitch aSwitch) {
        if (!UiUtils.equal(smartSwitch, aSwitch)) {
            smartSwitch = aSwitch;
            CasaLog.info(this + " setSmartSwitch " + smartSwitch);
            markChanged(true, false);
        }
    }

    public void setBeacon(Beacon aBeacon) {
        if (!UiUtils.equal(aBeacon, beacon)) {
            beacon = aBeacon;
            markChanged(true, false);
        }
    }

    /**
     * Indices outside 0..3 are ignored; a real change bumps the revisions and notifies.
     */
    public void setPushButton(ControlNode aButton, int aIndex) {
        boolean changes = false;
        if (aIndex >= 0 && aIndex < pushButtons.length) {
            if (!UiUtils.equal(pushButtons[aIndex], aButton)) {
                pushButtons[aIndex] = aButton;
                changes = true;
            }
        }
        if (changes)
            markChanged(true, true);
    }

    public void setDaylightSensor(SensorSettings daylightSensor) {
        if (!UiUtils.equal(daylightSensor, this.daylightSensor)) {
            this.daylightSensor = daylightSensor;
            markChanged(true, true);
        }
    }

    /**
     * Stores state as hex, or an empty string when there is none, together with online, scene and
     * the device text under "runtime".
     */
    public void saveRuntime(JSONObject jo) throws JSONException {
        final JSONObject r = new JSONObject();
        r.put("state", state != null ? state.toHex() : "");
        r.put("online", online);
        r.put("scene", scene);
        r.put("device", device != null ? device.toString() : "");

        jo.put("runtime", r);
    }

    /**
     * The fixture and override must be set before the name check, because getDefaultName reads
     * them. Demo networks build the fixture from demo data and load no override. Zero revisions
     * become 1 and a missing gain keeps 100. Labels and parameters are cleared before loading, but
     * modes are appended to any existing ones.
     */
    public void loadFromJson(final JSONObject jo) {
        if (jo == null) return;

        final String imageId = jo.optString("image", null);
        deviceId = jo.optInt("deviceID");
        hueId = jo.optInt("hueID");
        groupId = jo.optInt("groupID");
        image = owner.findImage(imageId);
        if (image != null) image.setNetwork(owner);
        address = MacAddress.parse(jo.optString("address", null));
        // CPU index 2 is used when the key is missing.
        cpu = CpuType.fromIndex(jo.optInt("cpu", 2));
        type = jo.optInt("type");
        appearance = jo.optInt("appearance");
        position = jo.optInt("position");
        configRevision = jo.optInt("configRevision");
        if (configRevision==0) {
            configRevision=1;
        }
        revision = jo.optInt("revision");
        if (revision==0) {
            revision = 1;
        }
        firmware = UiUtils.toInt(jo.opt("firmware"));
        customName = jo.optString("name", null);
        if (customName != null && customName.length() == 0)
            customName = null;
        securityKey = jo.optString("securityKey", null);
        sequenceCounter = jo.optInt("sequenceCounter");

        if (owner.isDemo()) {
            setFixture(DemoData.buildFixture(type, owner.getActivity()));
        } else {
            setFixture(owner.getDomain().getOrLoadFixture(type));

            if (appearance > 0)
                override = owner.getDomain().getOrLoadFixture(appearance);
        }

        if (UiUtils.equal(customName, getDefaultName()))
            customName = null;

        loadModes(jo.optJSONArray("modes"));

        smartSwitch = SmartSwitch.fromJson(jo.optJSONObject("smartSwitch"), this);
        for (int i = 0; i < pushButtons.length; ++i) {
            // Slot 0 reads "pushButton" and slots 1 to 3 read "pushButton2" to "pushButton4"; a
            // missing key leaves that slot as whatever ControlNode.fromJson returns for null.
            pushButtons[i] = ControlNode.fromJson(jo.optJSONObject("pushButton" +
                            (i > 0 ? Integer.valueOf(i + 1) : "")),
                    this);
        }
        pushButtonToggleDisabled = jo.optBoolean("pushButtonToggleDisabled");
        rotarySwitch = DeviceUnit.fromJson(jo.optJSONObject("rotarySwitch"), this);

        presenceSensor = SubFixture.fromJson(jo.optJSONObject("presenceSensor"), this);

        switchConfig = SwitchConfig.fromJson(owner.getActivity(), jo.optJSONObject("switchConfig"), this);

        daylightSensor = SensorSettings.fromJson(jo.optJSONObject("daylightSensor"));
        linkedUnitId = jo.optInt("linkedSensor");

        float pgain = (float)jo.optDouble("gain", -1);
        if (pgain != -1)
            gain = pgain;

        startupMode = UnitStartupMode.fromIndex(jo.optInt("startupMode", 0));
        minOnLevel = (float)jo.optDouble("minOnLevel", 0);
        minLevel = (float)jo.optDouble("minLevel", 0);
        maxLevel = (float)jo.optDouble("maxLevel", 1);
        behaviour = ManualControlBehaviour.fromIndex(jo.optInt("behaviour"));
        timeout = jo.optInt("timeout");

        beacon = Beacon.fromJson(jo.optJSONObject("beacon"));

        parameters.clear();
        final JSONArray ap = jo.optJSONArray("parameters");
        if (ap != null && ap.length() > 0) {
            for (int i = 0; i < ap.length(); i++) {
                parameters.add(ParamValue.fromJson(ap.optJSONObject(i), this));
            }
        }

        importLabels(jo.optJSONObject("labels"));

        // Runtime data is optional; without it the state, online flag and scene keep their current
        // values.
        final JSONObject r = jo.optJSONObject("runtime");
        if (r != null) {
            state = State.fromHex(r.optString("state", null));
            online = r.optBoolean("online");
            scene = r.optInt("scene");
        }

        // The loaded details go into the object returned by UnitDetails.of and are flagged
        // non-persistent; this method does not assign the details field itself.
        final JSONObject details = jo.optJSONObject("details");
        if (details != null && details.length() > 0) {
            final UnitDetails d = UnitDetails.of(this, getNetwork());
            CasaLog.info("Import unit details Unit[" + this.name() + "]= " + d);
            if (d != null) {
                d.loadProperties(details);
                d.setPersistent(false);
                CasaLog.info("After import = " + d);
            }
        }
    }

    /**
     * Reverses labelsToJson: "N3" goes to index 3 and "B3" to index 259; keys with other prefixes
     * are skipped and the old labels are always cleared first.
     */
    private void importLabels(JSONObject j) {
        labels.clear();
        if (j == null)
            return;

        for (final Iterator<String> i = j.keys(); i.hasNext(); ) {
            final String ikey = i.next();
            final String value = j.optString(ikey);
            if (ikey == null || (!ikey.startsWith("N") && !ikey.startsWith("B")) || value == null)
                continue;

            try {
                int key = Integer.parseInt(ikey.substring(1));
                if(ikey.startsWith("B")) {
                    labels.put(key + 256, value);
                } else {
                    labels.put(key, value);
                }
                CasaLog.info(this + " importLabels ikey=" + key + " value=" + value);
            } catch (NumberFormatException e) {
                // Keys without a numeric part are skipped
            }
        }
    }

    /**
     * Any JSONException is logged and the fields written so far are still returned.
     */
    public JSONObject toJson(boolean aExport) {
        final JSONObject jo = new JSONObject();

        try {
            if (image != null)
                jo.put("image", image.getKey());

            jo.put("deviceID", deviceId);
            jo.put("hueID", hueId);
            jo.put("groupID", groupId);
            jo.put("configRevision", configRevision);
            jo.put("revision", revision);

            jo.put("firmware", firmware);
            if (address != null)
                jo.put("address", address.toHex());
            jo.put("cpu", cpu.ordinal());
            jo.put("type", type);
            jo.put("appearance", appearance);
            jo.put("position", position);
            // Without a custom name the current default name is written, and loadFromJson drops it
            // again when it still matches.
            jo.put("name", customName != null ? customName : getDefaultName());
            if (securityKey != null) {
                jo.put("securityKey", securityKey);
                jo.put("sequenceCounter", sequenceCounter);
            }
            jo.put("modes", modesToJson(aExport));

            if (smartSwitch != null)
                jo.put("smartSwitch", smartSwitch.toJson());

            // Empty slots are left out, so loading leaves them as fromJson's result for a missing
            // key.
            for (int i = 0; i < pushButtons.length; ++i) {
                if (pushButtons[i] != null)
                    jo.put("pushButton" + (i > 0 ? Integer.valueOf(i + 1) : ""),
                            pushButtons[i].toJson());
            }
            jo.put("pushButtonToggleDisabled", pushButtonToggleDisabled);

            if (rotarySwitch != null)
                jo.put("rotarySwitch", rotarySwitch.toJson());

            if (presenceSensor != null)
                jo.put("presenceSensor", presenceSensor.toJson());

            if (switchConfig != null)
                jo.put("switchConfig", switchConfig.toJson(aExport));

            if (daylightSensor != null)
                jo.put("daylightSensor", daylightSensor.toJson());

            jo.put("linkedSensor", linkedUnitId);
            jo.put("gain", gain);
            jo.put("startupMode", startupMode.ordinal());
            jo.put("minOnLevel", minOnLevel);
            jo.put("minLevel", minLevel);
            jo.put("maxLevel", maxLevel);
            jo.put("behaviour", behaviour.ordinal());
            jo.put("timeout", timeout);

            if (beacon != null)
                jo.put("beacon", beacon.toJson());

            jo.put("parameters", parametersToJson());
            jo.put("labels", labelsToJson());

            if (details != null)
                jo.put("details", details.toJson());

        } catch (JSONException exc) {
            CasaLog.error("failed exporting unit " + this, exc);
        }
        return jo;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,"Unit: id=%d, hueid=%d, addr=%s, cfgrev=%d, state=%s, device=%s",
                deviceId, hueId, address, revision, state, device);
    }

}
