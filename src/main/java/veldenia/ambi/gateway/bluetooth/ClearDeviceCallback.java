/*
 * Wraps a ResultListener: on any result it first turns change suppression off on the unit, if one
 * was given, then passes the same boolean on to the next listener, if any.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.model.Unit;

class ClearDeviceCallback implements ResultListener
{
    final BluetoothGatewayDevice gateway;
    final Unit device;
    final ResultListener next;

    ClearDeviceCallback(BluetoothGatewayDevice gateway, Unit device, ResultListener next)
    {
        this.gateway = gateway;
        this.device = device;
        this.next = next;
    }

    @Override
    public void onResult(boolean result)
    {
        if (this.device != null)
        {
            this.device.setSuppressChanges(false);
        }

        if (next != null)
        {
            next.onResult(result);
        }
    }
}
