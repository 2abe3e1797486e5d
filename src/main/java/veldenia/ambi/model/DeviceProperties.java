/*
 * Describes the property layout of one device: its identity fields plus three groups of integer
 * indices for optical, channel and slot values. Every one of those indices starts at -1 until
 * something assigns it. Static helpers supply display labels for property keys and a set of keys
 * to hide. The label map and the hidden-key set are each built on first use, and the same instance
 * is returned from then on, so a caller that modifies one changes what every later caller sees.
 */
package veldenia.ambi.model;

import java.util.HashMap;
import java.util.HashSet;

public class DeviceProperties {

    /**
     * Static, so it can be created without an enclosing DeviceProperties; year and week default to
     * 0 and the strings to null.
     */
    public static class DeviceIdentity {
        public long id;
        public String manufactureDate;
        public String model;
        public String serial;

        public int year;
        public int week;

        public DeviceIdentity() { }

        public DeviceIdentity(long id, String model, String serial) {
            this.id = id; this.model = model; this.serial = serial;
        }
    }

    /**
     * Declared non-static, so each instance is tied to a DeviceProperties and, outside this class,
     * must be created through an existing instance.
     */
    public class OpticalIndices {
        public int opticalIndex8 = -1;
        public int opticalIndex7 = -1;
        public int energyResettable = -1;
        public int energyTotal = -1;
        public int outputPower = -1;
        public int max = -1;
        public int min = -1;
        public int level = -1;
    }

    public class ChannelIndices {
        /**
         * Java fills new int arrays with 0, so the constructor overwrites all six slots with -1 to
         * match the scalar fields.
         */
        public int[] channels = new int[6];

        public int inputCurrent = -1;
        public int inputVoltage = -1;
        public int failureStatus = -1;
        public int outputCurrentP = -1;
        public int outputPowerP = -1;
        public int systemStarts = -1;
        public int operatingTime = -1;
        public int temperatureMax = -1;
        public int temperature = -1;
        public int second = -1;
        public int first = -1;

        public ChannelIndices() {
            for (int pos=0; pos < channels.length; pos++) {
                channels[pos] = -1;
            }
        }
    }

    public class SlotIndices {
        /**
         * Five level slots, reset to -1 by the constructor for the same reason as the channel
         * array.
         */
        public int[] levels = new int[5];

        public int slotIndex8 = -1;
        public int lampFailureStatus = -1;
        public int outputVoltage = -1;
        public int outputCurrent = -1;
        public int lampStarts = -1;
        public int lampTemperature = -1;
        public int lampTime = -1;
        public int seconds = -1;

        public SlotIndices() {
            for (int pos=0; pos < levels.length; pos++) {
                levels[pos] = -1;
            }
        }
    }

    public DeviceProperties() { }

    /**
     * All four groups are created with the object, so none of these fields is null until code
     * replaces it.
     */
    public DeviceIdentity identity = new DeviceIdentity();
    public OpticalIndices accessControl = new OpticalIndices();
    public ChannelIndices fixtures = new ChannelIndices();
    public SlotIndices slots = new SlotIndices();

    /**
     * Falls back to the key itself when it has no label, so a key missing from the map, such as
     * "OEM", comes back as "OEM".
     */
    public static String labelFor(String key) {
        String localized = getLabel().get(key);
        return localized != null ? localized : key;
    }

    public static HashMap<String, String> getLabel()
    {
        // The map is filled only on the first call; the static field then keeps it for the life of
        // the class.
        if (labels == null) {
            labels = new HashMap<>();
        
            labels.put("address", "DALI address");
            labels.put("operating_time", "Operating Time");
            labels.put("lamp_time", "Lamp On Time");
            labels.put("lamp_starts", "Lamp Starts");
            labels.put("lamp_temperature", "Lamp Temperature");
            labels.put("output_voltage", "Output Voltage");
            labels.put("output_current", "Output Current");
            labels.put("lamp_failure_status", "Lamp Status (TS,TD,OC,SC,LF)");
            labels.put("lamp_failure_count", "Lamp Failure Counter");
            labels.put("failure_status", "Gear Status (TS,TD,PL,OV,UV,GF)");
            labels.put("failure_count", "Gear Failure Counter");
            labels.put("temperature", "Operating Temperature, C\u00b0");
            labels.put("temperature_max", "Operating Temperature (max), C\u00b0");
            labels.put("output_power", "Active Power");
            labels.put("energy_total", "Energy Total");
            labels.put("energy_resettable", "Energy (resettable)");
            labels.put("system_starts", "System Starts");

            labels.put("GTIN", "GTIN");
            labels.put("model", "Device model");
            labels.put("serial", "Serial");

            labels.put("input_voltage", "Input Voltage");
            labels.put("input_current", "Input Current");
            labels.put("output_power_p", "Output Power (%)");
            labels.put("output_current_p", "Output Current (%)");

            labels.put("fw_version", "FW Version");
            labels.put("hw_version", "HW Version");
            labels.put("manufacture_date", "Manufacture Time");
            labels.put("ODM", "Device manufacturer");
            labels.put("device_type", "Device type");
        }

        return labels;
    }

    /**
     * Includes keys such as OEM, OEM_serial and OEM_GTIN that have no entry in the label map, so
     * labelFor would return them as their raw key.
     */
    public static HashSet<String> getHiddenKeys() {

        if (hiddenKeys == null) {
            hiddenKeys = new HashSet<>();

            hiddenKeys.add("GTIN");
            hiddenKeys.add("model");
            hiddenKeys.add("ODM");
            hiddenKeys.add("serial");

            hiddenKeys.add("device_type");
            hiddenKeys.add("OEM_serial");
            hiddenKeys.add("OEM");
            hiddenKeys.add("OEM_GTIN");

            hiddenKeys.add("fw_version");
            hiddenKeys.add("hw_version");
        }

        return hiddenKeys;
    }

    static private HashMap<String, String> labels;
    static private HashSet<String> hiddenKeys;

}
