package veldenia.ambi.model;

/**
 * Single-method listener handed a FirmwarePackage.
 */
public interface FirmwarePackageListener {
    void onFirmwarePackage(FirmwarePackage firmwarePackage);
}
