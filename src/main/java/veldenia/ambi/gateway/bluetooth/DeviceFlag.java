/*
 * Device flag values, mostly bit masks; NetworkTypeMask 6 spans two bits. The two Offset entries
 * are the shift counts of the flags before them: 16 is 1<<4 and 64 is 1<<6.
 */
package veldenia.ambi.gateway.bluetooth;

public enum DeviceFlag {
    DeviceFlagCrashReport(1),
    DeviceFlagNetworkTypeMask(6),
    DeviceFlagVendorFirmwareVersion(8),
    DeviceFlagExtended(16),
    DeviceFlagExtendedOffset(4),
    DeviceFlagHasMasterKey(32),
    DeviceFlagNRF52(64),
    DeviceFlagNRF52Offset(6),
    DeviceFlagProtocolVersion(128),
    DeviceFlagAddonFirmwareVersion(256),
    DeviceFlagExtendedUpgradeReady(512);

    private final int value;

    DeviceFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
