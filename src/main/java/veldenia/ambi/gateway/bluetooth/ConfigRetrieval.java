/*
 * Fetches the fixture hardware configuration from the characteristic found by uuidCa50. With
 * alternate UUIDs, onRequest first writes an AttributeFixture request packet, and matches starts a
 * read once that write completes; otherwise onRequest reads the characteristic directly. The
 * value-update event completes the action and goes to a HardwareConfigCallback through onEvent.
 * onComplete reconnects and reports false to the callback.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.util.CasaLog;

class ConfigRetrieval extends DeviceAction {

    final BluetoothGatewayDevice gateway;

    ConfigRetrieval(BluetoothGatewayDevice device, BluetoothGatewayDevice command) {
        super(command);
        this.gateway = device;
    }

    @Override
    public void onRequest(DeviceAction action) {
        action.characteristic = action.device.findCharacteristic(BluetoothConnector.uuidCa50);
        boolean success = false;
        synchronized (action.device) {
            // Both the characteristic and a GATT handle are required; without either, success
            // stays false and the action aborts.
            if (action.characteristic != null && action.device.getGatt() != null) {
                if (action.device.usesAltUuids()) {
                    AuthenticatedPacket packet = new AuthenticatedPacket(action.device, AuthType.AuthTypeNone, 2, true, 6);
                    try {
                        packet.writeByte(AttributeType.AttributeFixture.ordinal());
                    } catch (Exception ee) {
                    }
                    success = packet.writeTo(action.characteristic, 2, action.device.isGatewayOnly()
                            ? action.device.nextNotifyId() : 0);
                } else if (action.device.getGatt().readCharacteristic(action.characteristic)) {
                    success = true;
                }
            }
        }
        if (! success) {
            CasaLog.info("retrieveHardwareConfig apply failed for " + gateway);
            action.abort();
        }
    }

    @Override
    public boolean matches(DeviceAction action, DeviceEvent event) {
        if (event.characteristic != action.characteristic) {
            return false;
        }
        if (gateway.usesAltUuids() && event.type == BluetoothEvent.Event_didWriteValueForCharacteristic) {
            // The result is the negation of readCharacteristic, so a read that starts returns
            // false and the action keeps waiting for the value update; only a read that cannot
            // start returns true here.
            return !action.device.getGatt().readCharacteristic(action.characteristic);
        }
        if (event.type != BluetoothEvent.Event_didUpdateValueForCharacteristic) {
            return false;
        }
        // Completion is marked before reconnecting and passing the event to the config callback.
        action.completed = true;
        action.device.reconnect();
        CasaLog.info("" + this + " " + "returnFixtureConfig accept status " + (event.status == 0));
        action.onEvent(event, new HardwareConfigCallback(this, action));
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
