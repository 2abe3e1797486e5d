/*
 * Wraps a result listener so that, when a result arrives, change suppression on the unit is turned
 * off first and the result is then passed on unchanged.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.model.Unit;

class ChainedCallback implements ResultListener
{

    final ResultListener next;
    final Unit unit;
    final BluetoothGatewayDevice owner;

    ChainedCallback(BluetoothGatewayDevice device, Unit unit, ResultListener onResultListener)
    {
        this.owner = device;
        this.unit = unit;
        this.next = onResultListener;
    }
    @Override
    public void onResult(boolean success)
    {
        // Either field may be null, and each step is skipped on its own when its field is.
        if (this.unit != null)
        {
            this.unit.setSuppressChanges(false);
        }
        if (this.next != null)
        {
            this.next.onResult(success);
        }
    }
}
