/*
 * Reads data from the uuidCa54 characteristic of a gateway device and delivers it to callback2.
 * onRequest starts the exchange: with alternate UUIDs it first writes a request naming
 * AttributeCrashReport, and otherwise it reads directly. matches then consumes the GATT events.
 * Failure paths report null to callback2 and ask the device to reconnect.
 */
package veldenia.ambi.gateway.bluetooth;

class ReadWriteRequest extends DeviceAction {
    final BluetoothGatewayDevice owner;
    final DataCallback callback2;

    ReadWriteRequest(BluetoothGatewayDevice owner, BluetoothGatewayDevice device,
                     DataCallback callback2) {
        super(device);
        this.owner = owner;
        this.callback2 = callback2;
    }

    @Override
    public void onRequest(DeviceAction action) {
        action.characteristic = action.device.findCharacteristic(BluetoothConnector.uuidCa54);

        boolean result;

        // Locking the device keeps this check-and-write from interleaving with other code that
        // synchronizes on the same device object.
        synchronized (action.device) {
            if (action.characteristic != null && action.device.getGatt() != null) {
                if (action.device.usesAltUuids()) {
                    AuthenticatedPacket packet = new AuthenticatedPacket(action.device, AuthType.AuthTypeNone, 2, true, 6);

                    try {
                        packet.writeByte(AttributeType.AttributeCrashReport.ordinal());
                    } catch (Exception ignored) {}

                    // Write type 2 is BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT. Gateway-only
                    // devices use a fresh notify id as opOrIndex, and others use 0.
                    result = packet.writeTo(action.characteristic, 2, action.device.isGatewayOnly() ?
                            action.device.nextNotifyId() : 0);
                } else {
                    result = action.device.getGatt().readCharacteristic(action.characteristic);
                }
            } else {
                result = false;
            }
        }

        // If nothing could be started, the action is finished at once, so it does not wait for an
        // event that will never arrive.
        if (!result) {
            action.device.finishAction(action, true);

            if (callback2 != null) {
                callback2.onData(null);
            }

            action.device.reconnect();
        }
    }

    @Override
    public boolean matches(DeviceAction action, DeviceEvent e) {
        if (e.characteristic != action.characteristic) {
            return false;
        }

        // On the alternate path, the write confirmation starts the follow-up read; true is
        // returned only when that read cannot be started.
        if (owner.usesAltUuids() && e.type == BluetoothEvent.Event_didWriteValueForCharacteristic) {
            return !action.device.getGatt().readCharacteristic(action.characteristic);
        }

        if (e.type != BluetoothEvent.Event_didUpdateValueForCharacteristic) {
            return false;
        }

        action.completed = true;

        if (e.status != 0) {
            if (callback2 != null) {
                callback2.onData(null);
            }

            action.device.reconnect();
        } else {
            byte[] data = action.device.transformData(e.characteristic.getValue());

            if (callback2 != null) {
                if (action.device.usesAltUuids()) {
                    if (data == null || data.length <= 0 ||
                            data[0] != AttributeType.AttributeCrashReport.ordinal()) {
                        callback2.onData(null);
                    } else {
                        // Strips the leading attribute byte: data [type, 7, 9] becomes [7, 9]. A
                        // reply that starts with any other byte is reported as null.
                        byte[] value = new byte[data.length - 1];
                        System.arraycopy(data, 1, value, 0, data.length - 1);

                        callback2.onData(value);
                    }
                } else {
                    callback2.onData(data);
                }
            }
        }

        return true;
    }

    @Override
    public void onComplete(DeviceAction action) {
        if (callback2 != null) {
            callback2.onData(null);
        }

        action.device.reconnect();
    }
}
