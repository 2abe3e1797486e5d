/*
 * Carries one Bluetooth GATT callback: its event type, status, and the characteristic or
 * descriptor involved. DeviceAction.onEvent treats status 0 as success.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class DeviceEvent {
    public BluetoothGattCharacteristic characteristic;
    public BluetoothEvent type;
    public int status;
    public BluetoothGattDescriptor descriptor;

    public DeviceEvent(BluetoothEvent type) {
        this.type = BluetoothEvent.Event_didUpdateValueForCharacteristic;
        this.type = type;
    }

    @Override
    public String toString() {
        return "DeviceEvent " + this.type + " ch=" + this.characteristic;
    }
}
