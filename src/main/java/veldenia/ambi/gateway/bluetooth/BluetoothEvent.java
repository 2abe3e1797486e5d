package veldenia.ambi.gateway.bluetooth;

/**
 * What a DeviceEvent reports: a GATT callback of the device, or a message the extended protocol
 * decoded from the state characteristic.
 */
public enum BluetoothEvent {
    Event_didUpdateValueForCharacteristic,
    Event_didWriteValueForCharacteristic,
    Event_didChangedValueForCharacteristic,
    Event_didUpdateNotificationStateForCharacteristic,
    Event_wasUnpaired,
    Event_wasAuthBySig
}
