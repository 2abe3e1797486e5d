/*
 * Device action that asks the cloud for an unpair key for the target device, then waits for the
 * write confirmation. A successful write on the action's characteristic clears the device's unit
 * and reports success, and the device then reconnects. A timer tick also completes it as success
 * once the transport gateway has neither a network id nor a unit id. onComplete reports failure.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGatt;

class WriteRequest extends DeviceAction
{
    /**
     * Gateway whose domain supplies the cloud connector and whose network and unit ids decide when
     * a tick completes the action.
     */
    final BluetoothGatewayDevice transport;
    WriteRequest(BluetoothGatewayDevice gateway, BluetoothGatewayDevice target)
    {
        super(target);
        this.transport = gateway;
    }
    /**
     * AdminUnpairCallback receives the cloud reply along with this action and the original one.
     */
    @Override
    public void onRequest(DeviceAction r)
    {
        transport.domain.getCloudConnector().retrieveUnpairKey(r.device, new AdminUnpairCallback(this, r));
    }
    @Override
    public boolean matches(DeviceAction r, DeviceEvent change)
    {
        if (change.type != BluetoothEvent.Event_didWriteValueForCharacteristic)
        {
            return false;
        }
        if (change.characteristic != r.characteristic)
        {
            return false;
        }
        // Without a callback the action is still marked completed and the device reconnects.
        if (r.callback != null)
        {
            boolean success = change.status == BluetoothGatt.GATT_SUCCESS;
            if (success)
            {
                r.device.setUnit(null);
            }
            r.callback.onResult(success);
        }
        r.completed = true;
        r.device.reconnect();
        return true;
    }
    @Override
    public void onTick()
    {
        // Ticks before a timer exists, or after completion, do nothing, so success is never
        // reported twice.
        if (this.timer == null || this.completed)
        {
            return;
        }
        if (this.transport.networkId != 0L || this.transport.unitId != 0)
        {
            return;
        }
        this.completed = true;
        if (this.callback != null)
        {
            this.device.setUnit(null);
            this.callback.onResult(true);
        }
        this.device.reconnect();
        this.device.finishAction(this, true);
    }
    /**
     * Reports failure to the action's callback; the device reconnects whether or not a callback is
     * set.
     */
    @Override
    public void onComplete(DeviceAction r)
    {
        if (r.callback != null)
        {
            r.callback.onResult(false);
        }
        r.device.reconnect();
    }
}
