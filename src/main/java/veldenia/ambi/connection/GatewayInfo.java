/*
 * Read-only view of one gateway candidate. It exposes identity (name, MAC address, Bluetooth
 * device, unit), connection flags, signal and firmware figures, and a compatibility check against
 * a network. It extends Comparable so lists of candidates can be sorted. GatewayBase supplies
 * inert answers, and GatewayManager.getBluetoothUnits returns such a list from the Bluetooth
 * gateway.
 */
package veldenia.ambi.connection;

import android.bluetooth.BluetoothDevice;

import veldenia.ambi.gateway.bluetooth.CompatibilityStatus;
import veldenia.ambi.gateway.bluetooth.CpuType;
import veldenia.ambi.model.FirmwareGrade;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.MacAddress;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;

public interface GatewayInfo extends Comparable<GatewayInfo> {
    int getStatus();

    boolean isEnabled();

    CompatibilityStatus  checkCompatibility(Network2 network);

    Network2 getNetworkInfo();

    int getPriority();

    boolean isPaired();

    boolean isScanning();

    boolean isIdle();

    String name();

    boolean isActive();

    boolean isConnected();

    BluetoothDevice getBluetoothDevice();

    Unit getNetwork();

    boolean isAuthenticated();

    boolean isOnline();

    boolean isRemote();

    FirmwareGrade getCompatibility();

    int getRssi();

    boolean isSupported();

    Fixture getScene();

    float getSignalQuality();

    int getUnitCount();

    CpuType getCpuType();

    int getErrorCount();

    boolean isBusy();

    MacAddress getGatewayModel();

    boolean isSynchronized();

    int getFirmwareVersion();

    boolean isConfigured();
}
