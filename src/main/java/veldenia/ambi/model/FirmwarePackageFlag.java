/*
 * Bit flags for a firmware package; each constant is a separate bit, so several can be OR-ed into
 * one int and tested against getValue.
 */
package veldenia.ambi.model;

public enum FirmwarePackageFlag {
    FirmwarePackageFlagIgnoreConfig(0x0001),
    FirmwarePackageFlagOnlyConfig(0x0002),
    FirmwarePackageFlagExtended(0x0004),
    FirmwarePackageFlagVendor(0x0008),
    FirmwarePackageFlagAddon(0x0010),
    FirmwarePackageFlagEmbeddedImage(0x8000);

    private final int value;
    FirmwarePackageFlag(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
