/*
 * Identifies DALI vendors from the leading digits of a device address and gathers extra device
 * info. A static SparseArray maps each prefix, found as address / 1,000,000, to a pair of names.
 * getDeviceInfo merges that vendor with the model from OtiDriver.findModel. When a model is found,
 * that result takes precedence over the prefix table. The same static map is cleared, refilled and
 * returned on every call, so a result held by a caller is overwritten by the next lookup.
 */
package veldenia.ambi.dali;

import android.util.SparseArray;

import veldenia.ambi.model.DeviceProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Recognizes DALI devices by unique address.
 * Provides additional device info when available.
 */
public class DaliVendorTable {

    /**
     * Keys are address prefixes; each value holds the full vendor name at index 0 and the short
     * name, reported as ODM, at index 1.
     */
    private static final SparseArray<String[]> modelsByPrefix = new SparseArray<>();
    private static final String[] osramVendor = { "OSRAM GmbH", "OSRAM"};
    private static final String[] ercoVendor = { "ERCO GmbH", "ERCO" };
    private static final String[] philipsVendor = { "Signify Philips Lighting B.V.", "Philips"};
    private static final String[] bagVendor = { "BAG electronics GmbH", "b,a,g,"};
    private static final String[] tridonicVendor = { "Tridonic GmbH & Co.KG", "Tridonic"};
    private static final String[] helvarVendor = { "Helvar", "Helvar"};

    static {
        modelsByPrefix.append(0x3DBD6D, bagVendor);
        modelsByPrefix.append(0x3DEE96, ercoVendor);
        modelsByPrefix.append(0x3D22B8, osramVendor);
        modelsByPrefix.append(0x3DC569, osramVendor);
        modelsByPrefix.append(0x3DC56A, osramVendor);
        modelsByPrefix.append(0x3DC56B, osramVendor);
        modelsByPrefix.append(0x3D2981, osramVendor);
        modelsByPrefix.append(0x3DCD7C, osramVendor);
        modelsByPrefix.append(0x3DD7A3, osramVendor);
        modelsByPrefix.append(0x3DE1A6, osramVendor);
        modelsByPrefix.append(0x3DFBDC, osramVendor);
        modelsByPrefix.append(0x850968, philipsVendor);
        modelsByPrefix.append(0x85096B, philipsVendor);
        modelsByPrefix.append(0x8507D3, philipsVendor);
        modelsByPrefix.append(0x6A0463, philipsVendor);
        modelsByPrefix.append(0x69A065, philipsVendor);
        modelsByPrefix.append(0x0BEB1F, philipsVendor);
        modelsByPrefix.append(0x896C82, tridonicVendor);
        modelsByPrefix.append(0x8B0200, tridonicVendor);
        modelsByPrefix.append(0x61F038, helvarVendor);
    }

    /**
     * Single shared result map, returned by reference from getDeviceInfo.
     */
    private static final Map<String, String> deviceInfo = new HashMap<>();

    /**
     * Retrieves additional information from vendor tables by DALI address.
     * @param address a DALI address
     * @return device info map
     */
    public static Map<String, String> getDeviceInfo(long address) {
        String[] match = lookupVendor(address);
        String odm = match != null ? match[1] : null;
        // A known model overrides the prefix match: ODM becomes the short OSRAM name and
        // device_type is fixed to OSRAM DEXAL.
        DeviceProperties.DeviceIdentity spec = OtiDriver.findModel(address);
        String deviceType = null;
        String model = null;
        if (spec != null) {
            odm = osramVendor[1];
            model = spec.model;
            deviceType = "OSRAM DEXAL";
        }
        // Only keys with non-null values are put, so an unknown address yields an empty map.
        deviceInfo.clear();
        if (odm != null) { deviceInfo.put("ODM", odm); }
        if (deviceType != null) { deviceInfo.put("device_type", deviceType); }
        if (model != null) { deviceInfo.put("model", model); }
        return deviceInfo;
    }

    /**
     * Retrieves vendor data from the prefix table.
     * @param addr a DALI address
     * @return vendor names, or null if unknown
     */
    private static String[] lookupVendor(long addr) {
        // Integer division drops the last six decimal digits, e.g. 12,345,678,901 gives prefix
        // 12,345.
        int prefix = (int)(addr / 1000000L);
        return modelsByPrefix.get(prefix);
    }
}
