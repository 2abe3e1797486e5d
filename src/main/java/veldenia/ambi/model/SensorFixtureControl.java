/*
 * Describes one sensor channel read from a packet or from JSON: a tag, value type, min/max range,
 * unit string and UI visibility. readValue packs the raw bits from a State and toValue scales
 * them. formatValue turns a scaled value into display text, chosen by the unit string. A sensor
 * group value can attach to a sensor, which then takes that control's length and records it as 0
 * in toJson.
 */
package veldenia.ambi.model;

import java.io.IOException;
import java.util.Locale;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorFixtureControl extends FixtureControl {

    private boolean linked;
    private int tag;
    private SensorValueType valueType;
    private int min;
    private int max;
    private String unit;
    private boolean visibleInUi;

    public SensorFixtureControl(DataReader reader) {
        super(reader);
        int length = -1;
        try {
            // The low 5 bits of the header byte are the block length; the reader is reset to the
            // mark and skips that length, so unread trailing bytes are passed over.
            length = reader.readByte() & 0x1f;
            reader.mark(0);
            tag = reader.readByte() & 0xff;

            int flags = reader.readByte();
            min = reader.readZigZagInt();
            max = reader.readZigZagInt();
            unit = reader.readString();
            reader.reset();
            reader.skip(length);

            // The high nibble picks the value type by ordinal and bit 0 sets visibility; for
            // example, flags 0x31 give type index 3, visible.
            valueType = SensorValueType.values()[(flags >> 4) & 0xF];
            visibleInUi = !((flags & 0x01) == 0);

        } catch (IOException e) {
            CasaLog.error("SensorFixtureControl from packet failed", e);
            // Falls back to the first value type, so later code never meets a null value type.
            valueType = SensorValueType.values()[0];
            if (length >= 0) {
                reader.skipBlockFromMark(length);
            }
        }
    }

    public SensorFixtureControl(JSONObject json) {
        super(json);
        tag = json.optInt("tag");
        min = json.optInt("min");
        max = json.optInt("max");
        unit = json.optString("unit");
        visibleInUi = json.optBoolean("ui");
        // A missing "valueType" key gives 0, the first constant.
        valueType = SensorValueType.values()[json.optInt("valueType")];
    }

    private String formatUnit() {
        return getLabel(unit, 0);
    }

    double toValue(long value) {
        if (valueType == SensorValueType.SensorValueTypeFloat) {
            // Float values map 0 to mask onto min to max: with min 0, max 100 and mask 255, a raw
            // value of 51 gives 20.0. Other types only add min, so min -10 and raw 25 give 15.
            return (double) min + (double) value / (double) getMask() * (double) (max - min);
        } else {
            return min + value;
        }
    }

    public String formatValue(double value) {

        if (Double.isNaN(value)) {
            return "-";
        } else {

            long v = getMask();
            int nBytes = (getLength() + 7) / 8;
            int decimals = 1;

            if (valueType == SensorValueType.SensorValueTypeInteger) {

                long intValue = (long)value;

                // A unit that starts with "|" lists one label per bit, separated by "|". Each set
                // bit i, up to the bit length and the number of labels, adds its resolved label,
                // separated by commas. For example, "|Low|High|Fault" with value 5 gives "Low,
                // Fault". A single label, or a first label of "$", falls through to the unit cases
                // below.
                if (unit != null && unit.startsWith("|")) {

                    String str = unit.substring(1);

                    if (str.startsWith("$|")) {
                        str = getOrCreateAttributes().resolveString(str);
                    }

                    String[] labels = str.split("\\|");
                    if (labels.length > 1 && !labels[0].equals("$")) {

                        StringBuilder sb = new StringBuilder(20);
                        for (int i=0; i<getLength() && i<labels.length; i++) {

                            if (((1 << i) & intValue) != 0) {
                                String label = getOrCreateAttributes().resolveString(labels[i]);

                                if (label.length() > 0) {
                                    if (sb.length() > 0) {
                                        sb.append(", ");
                                    }

                                    sb.append(label);
                                }
                            }
                        }

                        return sb.toString();

                    }

                }

                if ("%".equals(unit)) {
                    // Shows the value as a share of max: 50 with max 200 gives "25.0%".
                    return String.format(Locale.US, "%.1f%%", value * 100 / (double)max);
                } else if ("hex".equals(unit)) {
                    // Pads to two hex digits per byte of the bit length: a length of 12 bits gives
                    // 2 bytes, so 4 digits.
                    return String.format(Locale.US, "0x%0" + (nBytes*2) + "X", intValue);
                } else if ("bits".equals(unit)) {
                    // The bit count is floor(log2(max)) + 1, so max 255 gives 8 bits, and max
                    // below 1 gives 1 bit.
                    int nBits = max < 1 ? 0 : ((int)(Math.floor(Math.log(max)/Math.log(2))));
                    nBits++;
                    return String.format(Locale.US, "b`%s", UiUtils.formatBits(intValue, nBits, true, ':'));
                } else if ("min".equals(unit)) {
                    // Treats the value as seconds shown as m:ss, so 125 becomes "2:05".
                    int mins = (int)(intValue / 60);
                    int secs = (int)(intValue % 60);
                    return String.format(Locale.US, "%d:%02d", mins, secs);
                } else if (unit != null && unit.length() > 0){
                    return String.format(Locale.US, "%d %s", intValue, formatUnit());
                } else {
                    return String.format(Locale.US, "%d", intValue);
                }

            } else {
                // The decimals come from how much finer the raw steps are than the range: mask
                // 1023 and max 10 give log10(102.3), truncated to 2. The result is never negative.
                // This path uses the default locale.
                decimals = (int)Math.max(0, Math.log10(Math.abs((double)v / (double)max)));
            }

            String fmt = "%." + decimals + "f";

            if (unit != null && unit.length() > 0) {
                fmt += " %s";
                return String.format(fmt, value, formatUnit());
            } else {
                return String.format(fmt, value);
            }

        }
    }

    void attachTo(SensorGroupValueFixtureControl control) {
        // Takes the group value's bit length and marks this sensor as linked.
        length = control.getLength();
        linked = true;
    }

    double readValue(State state) {
        long value = packValue(state);
        double scaledValue = toValue(value);
        return scaledValue;
    }

    @Override
    public int getChannelCount() {
        return getRelayIndex();
    }

    @Override
    String getDefaultLabel() {
        return "Sensor";
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("tag", tag);
            json.put("min", min);
            json.put("max", max);
            json.put("ui", visibleInUi);
            json.put("valueType", valueType.ordinal());

            if (unit != null) {
                json.put("unit", unit);
            }

            if (linked) {
                // A linked sensor has no bit length of its own, so it writes 0 in place of the
                // length from the superclass.
                json.put("length", 0);
            }

        } catch (JSONException e) {
            CasaLog.error("failed to export details for control " + this, e);
        }

        return json;
    }

    @Override
    String getType() {
        return "sensor";
    }

    @Override
    public String getName() {
        return getLabel(super.getName(), 0);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public int getRelayIndex() {
        return tag;
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeSensor;
    }

    boolean isLinked() {
        return linked;
    }

    public boolean isVisibleInUi() {
        return visibleInUi;
    }

}
