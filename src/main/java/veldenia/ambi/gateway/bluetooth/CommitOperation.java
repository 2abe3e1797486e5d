/*
 * Writes a one-byte value of 5 to the action's characteristic, then waits for the update process
 * to consume a notify value. A value of 0xFFFE completes the upload and any other consumed value
 * fails it. A refused write fails the transport and finishes the action at once. If no notify
 * arrives, onComplete hands the action to the transport's timeout handling.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.util.CasaLog;

/**
 * Sends the commit command and waits for its notify response.
 */
class CommitOperation extends DeviceAction
{
    final UpdateProcess transport;

    CommitOperation(UpdateProcess transport, BluetoothGatewayDevice device)
    {
        super(device);
        this.transport = transport;
    }

    @Override
    public void onRequest(DeviceAction action)
    {
        boolean success = false;
        char commit = 5;
        byte[] value = new byte[1];
        value[0] = (byte) commit;

        synchronized (action.device)
        {
            // With no GATT handle nothing is written and success stays false, so the failure path
            // below runs.
            if (action.device.getGatt() != null)
            {
                action.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if (action.characteristic.setValue(value) && action.device.getGatt().writeCharacteristic(action.characteristic))
                {
                    success = true;
                }
            }
        }

        if (!success)
        {
            transport.fail(action);
            action.device.finishAction(action, true);
            CasaLog.info(transport + "commit failed");
        }
    }

    @Override
    public boolean matches(DeviceAction action, DeviceEvent event)
    {
        int[] value = new int[1];
        if (transport.consumeNotifyValue(action, event, value))
        {
            if (value[0] == 0xFFFE)
            {
                transport.onUploadComplete();
            }
            else
            {
                transport.fail(action);
            }
            // Any consumed notify value returns true, so the action ends whether it succeeded or
            // failed.
            return true;
        }
        return false;
    }

    @Override
    public void onComplete(DeviceAction action)
    {
        transport.onTimeout(action);
    }
}
