package veldenia.ambi.model;

import java.io.IOException;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One field of a fixture's state: getLength() bits starting at bit getIndex(). The packet form
 * starts with a type byte (the FixtureControlType ordinal, as ControlAction writes it), the bit
 * length byte, the default value as a varint and the name as a string; a subclass then reads its
 * own block. The JSON form names the type by getType().
 */
public abstract class FixtureControl {

    /**
     * Bits of a control's flags varint. Dimmed is a single bit; Offset and Mask are a shift and a
     * mask that give the element index, e.g. flags 0x07 are dimmed with index 3.
     */
    public enum AttributeFlag {
        AttributeFlagDimmed(1),
        AttributeFlagIndexOffset(1),
        AttributeFlagIndexMask(7);

        private final int value;

        AttributeFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private Casa casa;
    private Fixture attributes;
    private int index;
    protected int length;
    private int defaultValue;
    private String name;

    FixtureControl(DataReader reader) {
        try {
            reader.readByte(); // type, already picked by fromPacket
            length = reader.readByte() & 0xff;
            defaultValue = reader.readVarint32();
            name = reader.readString();
        } catch (IOException e) {
            CasaLog.error("FixtureControl from packet failed", e);
        }
    }

    FixtureControl(JSONObject json) {
        length = json.optInt("length");
        defaultValue = json.optInt("default");
        name = json.optString("name", null);
    }

    /**
     * A null object or an unknown type gives null.
     */
    public static FixtureControl fromJson(Casa casa, JSONObject json) {
        if (json == null) {
            return null;
        }
        FixtureControl control;
        switch (json.optString("type")) {
            case "ambienttemperature": control = new AmbientTemperatureControl(json); break;
            case "ballastfailure": control = new BallastFailureControl(json); break;
            case "battery": control = new BatteryControl(json); break;
            case "button": control = new ButtonFixtureControl(json); break;
            case "colorsource": control = new ColorSourceControl(json); break;
            case "temperature": control = new TemperatureControl(json); break;
            case "dimmer": control = new DimmerControl(json); break;
            case "lux": control = new LuxFixtureControl(json); break;
            case "onoff": control = new OnOffFixtureControl(json); break;
            case "overheat": control = new OverheatControl(json); break;
            case "presence": control = new PresenceControl(json); break;
            case "pushbutton": control = new ButtonControl(json); break;
            case "rgb": control = new RgbControl(json); break;
            case "sensor": control = new SensorFixtureControl(json); break;
            case "sensorgroup": control = new SensorGroupFixtureControl(json); break;
            case "sensorgroupvalue": control = new SensorGroupValueFixtureControl(json); break;
            case "slider": control = new SliderControl(json); break;
            case "unknown": control = new UnknownControl(json); break;
            case "vertical": control = new VerticalControl(json); break;
            case "white": control = new WhiteControl(json); break;
            case "whitecolorbalance": control = new WhiteColorBalanceControl(json); break;
            case "xy": control = new XyControl(json); break;
            default:
                CasaLog.info("unknown control type in " + json);
                return null;
        }
        control.casa = casa;
        return control;
    }

    /**
     * Picks the class by the type byte; a code past the known types reads as UnknownControl. An
     * exhausted reader gives null.
     */
    public static FixtureControl fromPacket(Casa casa, DataReader reader) {
        if (reader.bytesAvailable() <= 0) {
            return null;
        }
        int code = reader.peekByte() & 0xff;
        FixtureControlType type = code < FixtureControlType.values().length ?
                FixtureControlType.values()[code] : FixtureControlType.FixtureControlTypeUnknown;
        FixtureControl control;
        switch (type) {
            case FixtureControlTypeAmbientTemperature: control = new AmbientTemperatureControl(reader); break;
            case FixtureControlTypeBallastFailureIndicator: control = new BallastFailureControl(reader); break;
            case FixtureControlTypeBattery: control = new BatteryControl(reader); break;
            case FixtureControlTypeButton: control = new ButtonFixtureControl(reader); break;
            case FixtureControlTypeColorSource: control = new ColorSourceControl(reader); break;
            case FixtureControlTypeColorTemperature: control = new TemperatureControl(reader); break;
            case FixtureControlTypeDimmer: control = new DimmerControl(reader); break;
            case FixtureControlTypeLux: control = new LuxFixtureControl(reader); break;
            case FixtureControlTypeOnOff: control = new OnOffFixtureControl(reader); break;
            case FixtureControlTypeOverheatIndicator: control = new OverheatControl(reader); break;
            case FixtureControlTypePresence: control = new PresenceControl(reader); break;
            case FixtureControlTypePushButton: control = new ButtonControl(reader); break;
            case FixtureControlTypeRGB: control = new RgbControl(reader); break;
            case FixtureControlTypeSensor: control = new SensorFixtureControl(reader); break;
            case FixtureControlTypeSensorGroup: control = new SensorGroupFixtureControl(reader); break;
            case FixtureControlTypeSensorGroupValue: control = new SensorGroupValueFixtureControl(reader); break;
            case FixtureControlTypeSlider: control = new SliderControl(reader); break;
            case FixtureControlTypeVertical: control = new VerticalControl(reader); break;
            case FixtureControlTypeWhite: control = new WhiteControl(reader); break;
            case FixtureControlTypeWhiteColorBalance: control = new WhiteColorBalanceControl(reader); break;
            case FixtureControlTypeXY: control = new XyControl(reader); break;
            default: control = new UnknownControl(reader); break;
        }
        control.casa = casa;
        return control;
    }

    public abstract FixtureControlType getControlType();

    abstract String getDefaultLabel();

    abstract String getType();

    void setAttributes(Fixture fixture) {
        this.attributes = fixture;
    }

    /**
     * The fixture that holds this control and its device strings; a control built on its own gets
     * an empty one.
     */
    Fixture getOrCreateAttributes() {
        if (attributes == null) {
            attributes = new Fixture(casa, 0);
        }
        return attributes;
    }

    /**
     * Resolves key through the fixture's strings; when nothing is found, resId (if not 0) gives
     * the text.
     */
    protected String getLabel(String key, int resId) {
        String text = getOrCreateAttributes().resolveString(key);
        if (text == key && resId != 0 && casa != null) {
            return UiUtils.getString(casa, resId);
        }
        return text;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLength() {
        return length;
    }

    public long getMask() {
        return length < 64 ? (1L << length) - 1 : -1L;
    }

    public long packValue(State state) {
        return state != null ? state.getBits(index, length) : 0;
    }

    public void writeData(int value, State state) {
        if (state != null) {
            state.setBits(index, length, value);
        }
    }

    /**
     * 0..mask to 0..1; a control without bits gives 0.
     */
    public float toNormalized(int value) {
        long mask = getMask();
        return mask > 0 ? (float) value / (float) mask : 0f;
    }

    public int fromNormalized(float level) {
        return Math.round(level * getMask());
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    /**
     * A missing or empty name gives the type's default label.
     */
    public String getName() {
        return name != null && name.length() > 0 ? name : getDefaultLabel();
    }

    public String getSubtype() {
        return "";
    }

    public String getDescription() {
        return null;
    }

    public int getChannelCount() {
        return 0;
    }

    public int getRelayIndex() {
        return -1;
    }

    public boolean isReadOnly() {
        return false;
    }

    boolean isSwitchable() {
        return false;
    }

    /**
     * Controls addressed by an element index: buttons, on/off and sliders.
     */
    public boolean isButtonLike() {
        switch (getControlType()) {
            case FixtureControlTypeButton:
            case FixtureControlTypePushButton:
            case FixtureControlTypeOnOff:
            case FixtureControlTypeSlider:
                return true;
            default:
                return false;
        }
    }

    public boolean isDiscrete() {
        return isButtonLike();
    }

    /**
     * Key of this control's reading in Unit's sensor values.
     */
    Object getSensorKey() {
        return getType();
    }

    public int[] getLayouts() {
        return new int[] { R.layout.device_control };
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", getType());
            json.put("length", length);
            json.put("default", defaultValue);
            json.put("name", name);
        } catch (JSONException e) {
            CasaLog.error("failed to export control " + this, e);
        }
        return json;
    }

    @Override
    public String toString() {
        return "FixtureControl " + getType() + "@" + index + "/" + length;
    }
}
