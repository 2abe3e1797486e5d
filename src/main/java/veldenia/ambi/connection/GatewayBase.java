/*
 * Placeholder gateway description for listings. Every status query answers a fixed default, and
 * only the unit, MAC address and fixture given at construction come back out. getNetwork and
 * getNetworkInfo read the unit, getGatewayModel reads the MAC address and getScene reads the
 * fixture.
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

/**
 * GatewayInfo with inert defaults: not connected, offline, zero counts, unknown CPU, incompatible.
 * Holds either a unit, or a MAC address plus fixture, depending on the constructor; the other
 * fields stay null.
 */
public class GatewayBase implements GatewayInfo {
    protected Unit unit;
    protected MacAddress macAddress;
    protected Fixture fixture;

    public GatewayBase(final Unit unit) {
        this.unit = unit;
    }

    public GatewayBase(final MacAddress macAddress, final Fixture fixture) {
        this.macAddress = macAddress;
        this.fixture = fixture;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return null;
    }

    /**
     * Returns the unit passed in, or null when the MacAddress constructor was used.
     */
    @Override
    public Unit getNetwork() {
        return unit;
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * Returns null, so callers that read the firmware grade must handle its absence.
     */
    @Override
    public FirmwareGrade getCompatibility() {
        return null;
    }

    @Override
    public Network2 getNetworkInfo() {
        // Throws NullPointerException for instances built with the MacAddress constructor, where
        // unit is null.
        return unit.getOwner();
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public int getRssi() {
        return 0;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Reports CompatibilityNo whatever network is passed.
     */
    @Override
    public CompatibilityStatus checkCompatibility(final Network2 network) {
        return CompatibilityStatus.CompatibilityNo;
    }

    /**
     * isSupported and isSynchronized are the only boolean queries here that answer true.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isPaired() {
        return false;
    }

    @Override
    public boolean isScanning() {
        return false;
    }

    @Override
    public String name() {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public Fixture getScene() {
        return fixture;
    }

    @Override
    public float getSignalQuality() {
        return 0f;
    }

    @Override
    public int getUnitCount() {
        // Reports the unit's device id as the count, and 0 when built from a MAC address.
        return unit != null ? unit.getDeviceId() : 0;
    }

    @Override
    public CpuType getCpuType() {
        return CpuType.CPU_unknown;
    }

    @Override
    public boolean isIdle() {
        return false;
    }

    @Override
    public int getErrorCount() {
        return 0;
    }

    @Override
    public int getFirmwareVersion() {
        return 0;
    }

    @Override
    public MacAddress getGatewayModel() {
        return macAddress;
    }

    /**
     * Every pair compares equal, so a stable sort such as Collections.sort keeps these entries in
     * their existing order.
     */
    @Override
    public int compareTo(final GatewayInfo another) {
        return 0;
    }

    @Override
    public boolean isSynchronized() {
        return true;
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

}
