/*
 * Drives one write to the characteristic found by BluetoothConnector.uuidCa54. onRequest builds an
 * AuthenticatedPacket and writes it. matches waits for the write-completion event on that
 * characteristic. Both matches and onComplete call reconnect on the device and then report to the
 * action's callback: matches reports true and onComplete reports false.
 */
package veldenia.ambi.gateway.bluetooth;

class AttributeWriteStep extends DeviceAction {

    final BluetoothGatewayDevice gateway;

    AttributeWriteStep(BluetoothGatewayDevice bluetoothGatewayDevice, BluetoothGatewayDevice device) {
        super(device);
        gateway = bluetoothGatewayDevice;
    }

    @Override
    public void onRequest(DeviceAction action) {
        action.characteristic = action.device.findCharacteristic(BluetoothConnector.uuidCa54);
        boolean success = false;
        // The packet is built and written while holding the device's monitor, so it runs one at a
        // time with any other code that locks the same device object.
        synchronized (action.device) {
            if (action.characteristic != null) {
                AuthenticatedPacket packet = new AuthenticatedPacket(action.device, AuthType.AuthTypeNone, 3, true, 6);
                try {
                    // With alternate UUIDs, an AttributeCrashReport ordinal byte comes before the
                    // zero byte; otherwise only the zero byte is written.
                    if (gateway.usesAltUuids()) {
                        packet.writeByte(AttributeType.AttributeCrashReport.ordinal());
                    }
                    packet.writeByte(0);
                } catch (Exception ee) {
                }
                // Only gateway-only devices take a fresh id from nextNotifyId; all others pass 0.
                success = packet.writeTo(action.characteristic, 2, action.device.isGatewayOnly() ? action.device.nextNotifyId() : 0);
            }
        }
        // A missing characteristic or a failed write aborts the action.
        if (! success) {
            action.abort();
        }
    }

    @Override
    public boolean matches(DeviceAction action, DeviceEvent event) {
        if (event.characteristic != action.characteristic) {
            return false;
        }
        if (event.type != BluetoothEvent.Event_didWriteValueForCharacteristic) {
            return false;
        }
        action.completed = true;
        action.device.reconnect();
        final ResultListener listener = action.callback;
        if (listener != null) {
            listener.onResult(true);
        }
        return true;
    }

    @Override
    public void onComplete(final DeviceAction action) {
        action.device.reconnect();
        final ResultListener listener = action.callback;
        if (listener != null) {
            listener.onResult(false);
        }
    }
}
