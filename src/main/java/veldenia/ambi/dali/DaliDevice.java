/*
 * Wraps one DALI gear address on a Unit and keeps two entries in the unit's details. The
 * DaliDevice object itself sits under a "~DALI.DEV<n>~" key and is shared through getOrCreate. A
 * map under "DALI.A<n>" holds hex memory banks and fields such as device_type, ODM and model. Bank
 * 0 is mirrored into unitInfo, which yields the firmware and hardware versions, the serial and the
 * unique ID. reset, eraseDetails and writeMemBank(0, …) reload that copy, and getOps picks a
 * DaliOperations implementation from the stored device type on first use.
 */
package veldenia.ambi.dali;

import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitDetails;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.Locale;
import java.util.Map;

public class DaliDevice
{
    /**
     * addressKey(index): the key of this device's map in the unit details. It is fixed at
     * construction and shared by every field and memory-bank lookup.
     */
    private String key;
    private DeviceProperties details;
    private Unit unit;
    private DaliOperations unitOps;
    private int index;

    /**
     * The bank-0 copy made by loadInfo. getFirmwareVersion, getHardwareVersion, getSerial and
     * getUniqueId decode their results from it.
     */
    private byte[] unitInfo;
    /**
     * Both caches hold 1 until their getter decodes them from unitInfo. loadInfo sets them back to
     * 1 so the next call re-reads them.
     */
    private long cachedSerial;
    private long cachedUniqueId;

    public DaliDevice(Unit unit, int index)
    {
        this.unit = unit;
        this.index = index;
        this.key = addressKey(index);
        details = new DeviceProperties();
        // reset loads any bank 0 already stored under this key, so a recreated device picks up
        // data saved earlier.
        reset();
    }

    /**
     * This key stores the device object itself, apart from the addressKey map. For example,
     * address 3 gives "~DALI.DEV3~".
     */
    private static String deviceKey(int address)
    {
        return String.format(Locale.US, "~DALI.DEV%d~", address);
    }

    private static String memBankKey(int no)
    {
        return String.format(Locale.US, "MB%d", no);
    }

    /**
     * Returns null when the unit, the key or the unit's details are null, or when nothing is
     * stored under the key.
     */
    private static Object lookup(Unit unit, String key)
    {
        if (unit != null && key != null)
        {
            UnitDetails details = unit.getDetails();

            if (details != null)
            {
                return details.get2(key);
            }
        }
        return null;
    }

    /**
     * Returns the entry named type from the map stored under key. It gives null when type is null
     * or when the stored value is missing or is not a Map.
     */
    private static Object lookupField(Unit unit, String key, String type)
    {
        Object value = lookup(unit, key);

        if (type != null && value instanceof Map)
        {
            Map map = (Map) value;
            value = map.get(type);
        }
        else
        {
            value = null;
        }
        return value;
    }

    public static String formatCount(long v)
    {
        // 0 and -1 are shown as 0
        if (v != 0 && v != -1)
        {
            return String.format(Locale.US, "%d", v);
        }
        return "0";
    }

    public static String formatDuration(long seconds)
    {
        // Non-positive counts and values above 0xfffffffe are treated as not available. For
        // example, 5400 seconds gives 90 minutes, shown as "1:30 hours".
        if (seconds <= 0 || seconds > 0xfffffffeL)
        {
            return "n/a";
        }

        long min = seconds / 60;

        return String.format(Locale.US, "%d:%02d hours", min / 60, min % 60);
    }

    public static String addressKey(int address)
    {
        return String.format(Locale.US, "DALI.A%d", address);
    }

    public static void clear(Unit unit, int address)
    {
        // Removes the stored map first, so the reset below reloads bank 0 from an empty store.
        final String key = addressKey(address);

        if (lookup(unit, key) != null)
        {
            CasaLog.info("DALIDevice: clear: remove DALIDevice " + address + " on " + unit);

            unit.getDetails().remove(key);
        }
        // isNew is false, so only an existing device is reset; none is created here.
        DaliDevice daliDevice = getOrCreate(unit, address, false);

        if (daliDevice != null)
        {
            daliDevice.reset();
        }
    }

    public static boolean hasExtendedInfo(Unit unit, int address)
    {
        Object memBank0 = lookupField(unit, addressKey(address), memBankKey(0));

        // Extended info means a bank-0 hex string of at least 54 characters.
        return memBank0 instanceof String && ((String) memBank0).length() >= 54;
    }

    /**
     * An existing device is returned whatever isNew says. With isNew false a missing device gives
     * null. A new device needs a unit with non-null details and is stored there, so later calls
     * return the same object.
     */
    public static DaliDevice getOrCreate(Unit unit, int address, boolean isNew)
    {
        String key = deviceKey(address);
        Object device = lookup(unit, key);

        if (device instanceof DaliDevice)
        {
            return (DaliDevice) device;
        }
        if (!isNew)
        {
            return null;
        }
        UnitDetails details = null;

        if (unit != null)
        {
            details = unit.getDetails();
        }
        DaliDevice created = null;

        if (details != null)
        {
            created = new DaliDevice(unit, address);
            details.put(key, created);
        }
        return created;
    }

    public static String failureStatusText(int failureStatus)
    {
        // Index i names bit i of failureStatus; bits above 7 are ignored.
        String[] texts =
        {"Gear Failure", "Lamp Failure", "ON", "Limit Err", "Fading", "Reset", "NoAddr", "Powered"};

        final StringBuilder builder = new StringBuilder(60);

        // Walks from bit 7 down to 0, so higher bits are listed first. For example, 0x03 gives
        // "Lamp Failure, Gear Failure".
        for (int ch = 8; --ch >= 0; )
        {
            int f = 1 << ch;
            if ((failureStatus & f) != 0)
            {
                if (builder.length() > 0)
                {
                    builder.append(", ");
                }
                builder.append(texts[ch]);
            }
        }
        return builder.toString();
    }

    /**
     * Copies the given bank-0 bytes through UiUtils.copyFrom with a limit of 27, the same size
     * MembankSizeCallback caps bank 0 to.
     */
    private void loadInfo(byte[] info)
    {
        unitInfo = UiUtils.copyFrom(info, 27);

        // 1 marks serial and id as not yet read
        cachedUniqueId = cachedSerial = 1;
    }

    public Map getDetailsMap()
    {
        Object map = lookup(unit, key);

        return map instanceof Map ? (Map) map : null;
    }

    public String getFirmwareVersion()
    {
        if (unitInfo == null)
        {
            return null;
        }
        // Bytes 9 and 10 are read unsigned, so 0x01 and 0x0A give "1.10".
        return String.format(Locale.US, "%d.%d", unitInfo[9] & 0xff, unitInfo[10] & 0xff);
    }

    public String getHardwareVersion()
    {
        if (unitInfo == null)
        {
            return null;
        }
        // The hardware version comes from bytes 19 and 20, decoded the same way.
        return String.format(Locale.US, "%d.%d", unitInfo[19] & 0xff, unitInfo[20] & 0xff);
    }

    public DeviceProperties getDetails()
    {
        return details;
    }

    public void cancelOps()
    {
        if (unitOps != null)
        {
            unitOps.cancel();
        }
    }

    /**
     * Prefers "ODM model", then model, then ODM, then device_type, then an empty string.
     */
    public String getDisplayName()
    {
        String odm = null;
        String model = null;

        Map details = getDetailsMap();

        if (details != null)
        {
            odm = UiUtils.asString(details.get("ODM"));
            model = UiUtils.asString(details.get("model"));
        }
        // The ODM is left out when the model already contains it. With ODM "X" and model "X100",
        // the result is "X100", not "X X100".
        if (odm != null && model != null && model.contains(odm) == false)
        {
            return String.format(Locale.US, "%s %s", odm, model);
        }

        if (model != null)
        {
            return model;
        }
        if (odm != null)
        {
            return odm;
        }

        String type;

        if (details != null)
        {
            type = UiUtils.asString(details.get("device_type"));
            if (type != null)
            {
                return type;
            }
        }
        return "";
    }

    public void writeMemBank(int bank, byte[] value)
    {
        // Bank 0 is also loaded into unitInfo, which resets the cached serial and ID. The stored
        // hex then comes from that copy, not from the raw value.
        if (bank == 0)
        {
            loadInfo(value);

            value = unitInfo;
        }
        String converted = UiUtils.toHex(value);

        if (unit != null)
        {
            // A null hex conversion is stored as an empty string. readMemBank would turn that back
            // through hexToBytes.
            unit.addDetail(key, memBankKey(bank), converted != null ? converted : "");
        }
    }

    /**
     * Created lazily. If no type matches, unitOps stays null and the choice is retried on the next
     * call.
     */
    public DaliOperations getOps()
    {
        if (unitOps == null)
        {
            String deviceType = getDeviceType();

            if (deviceType != null)
            {
                // ":SR:" and "Philips SR" are checked before the numeric type tags, so a type
                // string with both uses PhilipsSrDevice.
                if (deviceType.contains(":SR:") || deviceType.equals("Philips SR"))
                {
                    unitOps = PhilipsSrDevice.create(this);
                }
                else if (deviceType.contains(":51:") || deviceType.contains(":52:") ||
                        deviceType.contains(":50:") || deviceType.contains(":49:"))
                {
                    unitOps = new UnitInfoReader(this, null);
                }
                else if (deviceType.contains("DEXAL"))
                {
                    unitOps = OtiDriver.create(this);
                }
            }
        }
        return unitOps;
    }

    public byte[] readMemBank(int bank)
    {
        // A bank may be stored either as a hex string, as writeMemBank saves it, or as a raw byte
        // array.
        Object memBank = lookupField(unit, key, memBankKey(bank));

        if (memBank instanceof String)
        {
            return UiUtils.hexToBytes((String)memBank);
        }
        if (memBank instanceof byte[])
        {
            return (byte[]) memBank;
        }
        return null;
    }

    public long getUniqueId()
    {
        if (cachedUniqueId != 1)
        {
            return cachedUniqueId;
        }
        // 19 bytes are needed to read the 8 bytes from index 11. A short or missing unitInfo
        // returns 0 without caching, so the ID is decoded once the bank is loaded later.
        if (unitInfo == null || unitInfo.length < 19)
        {
            return 0;
        }
        cachedUniqueId = UiUtils.readUnsigned(unitInfo, 11, 8);

        return cachedUniqueId;
    }

    public String getKey()
    {
        return key;
    }

    public Map getExtraMap()
    {
        // The extra map sits under the address key with "~" appended.
        Object extra = lookup(unit, key + "~");
        return extra instanceof Map ? (Map) extra : null;
    }

    public long getSerial()
    {
        if (cachedSerial != 1)
        {
            return cachedSerial;
        }
        // The serial is 6 bytes from index 3, so at least 9 bytes are needed. Otherwise it returns
        // 0 uncached.
        if (unitInfo == null || unitInfo.length < 9)
        {
            return 0;
        }
        cachedSerial = UiUtils.readUnsigned(unitInfo, 3, 6);

        return cachedSerial;
    }

    public Unit getUnit()
    {
        return unit;
    }

    public int getIndex()
    {
        return index;
    }

    public String getDeviceType()
    {
        Object value = lookupField(unit, key, "device_type");

        return value instanceof String ? (String)value : null;
    }

    public String getManufactureDate()
    {
        Object value = lookupField(unit, key, "manufacture_date");

        return value instanceof String ? (String)value : null;
    }

    public void reset()
    {
        // Reloads unitInfo from the stored bank 0 and clears the cached serial and ID.
        loadInfo(readMemBank(0));
    }

    public void eraseDetails()
    {
        CasaLog.info("Erase UnitDetails " + key);

        if (unit != null && key != null)
        {
            UnitDetails details = unit.getDetails();

            if (details != null)
            {
                details.remove(key);
            }
        }
        // Runs after the map is removed, so unitInfo is rebuilt from an empty store.
        reset();
    }

    public String getOdm() {
        Object value = lookupField(unit, key, "ODM");

        return value instanceof String ? (String)value : null;
    }

    /**
     * Receives results reported by DaliOperations implementations and DaliProcessor, keyed by the
     * DaliDevice they concern.
     */
    public interface DaliListener
    {
        void onChanged(DaliDevice device);
        void onProperty(DaliDevice device, String key, Object value);
        void onPropertyWithType(DaliDevice device, String key, Object value, String type);

        void onMemBank(DaliDevice device, int bank, byte[] data);
        void onErased(DaliDevice device);
        void onUnitRemoved(Unit unit);
    }

    /**
     * Each read queues its requests, and then runs after the queued work completes.
     */
    public interface DaliOperations
    {
        void cancel();
        void setListener(DaliListener listener);
        void readOperatingStats(Runnable then);
        void readFailureStatus(Runnable then);
        void readMemBanks(Runnable then);
        void complete(Runnable then);
    }

    public interface DaliResultCallback
    {
        void onResult(boolean ok, Object data);
    }
}
