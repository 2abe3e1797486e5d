/*
 * Sends the unpair-flick command and reports progress to an UnpairListener as Starting, then
 * Succeeded or Failed. A gateway-only gateway sends the command straight from onRequest and
 * succeeds on a wasUnpaired event. Other devices first enable notifications, send the command once
 * the notification state changes, and decide the outcome from the first byte of the value
 * notification. Each timer tick also counts the unpair as done once the gateway reports network
 * and unit id 0, and fails it if the GATT handle is gone. onComplete reports failure.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Operation used to send the unpair flick command to a paired device.
 */
class FlickUnpairOperation extends DeviceAction
{
    final UnpairListener callback3;
    final BluetoothGatewayDevice gateway;

    FlickUnpairOperation(BluetoothGatewayDevice gateway, BluetoothGatewayDevice device, UnpairListener listener)
    {
        super(device);
        this.gateway = gateway;
        this.callback3 = listener;
    }

    /**
     * Returns false if building or writing the packet fails. Gateway-only devices get the next
     * notify id; others write with notify id 0.
     */
    private boolean sendUnpairFlick(DeviceAction action)
    {
        AuthenticatedPacket unpair = new AuthenticatedPacket(action.device, AuthType.AuthTypeNone, 2, true, 6);
        try
        {
            unpair.writeByte(AttributeType.AttributeUnpairFlick.ordinal());
        }
        catch (Exception e)
        {
            return false;
        }

        synchronized (action.device)
        {
            return unpair.writeTo(action.characteristic, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, action.device.isGatewayOnly() ? action.device.nextNotifyId() : 0);
        }
    }

    @Override
    public void onRequest(DeviceAction action)
    {
        // If the characteristic is not found, matches ignores every event.
        action.characteristic = action.device.findCharacteristic(BluetoothConnector.uuidCa50);
        boolean success = false;

        // Gateway-only reports Starting before sending. Other devices report it later, when the
        // write completes in matches.
        if (this.gateway.isGatewayOnly())
        {
            if (this.callback3 != null)
            {
                this.callback3.onUnpairState(UnpairState.UnpairStateStarting);
            }

            success = sendUnpairFlick(action);
        }
        else
        {
            success = enableNotifications();
        }

        if (!success)
        {
            action.device.finishAction(action, true);
            if (this.callback3 != null)
            {
                this.callback3.onUnpairState(UnpairState.UnpairStateFailed);
            }

            action.device.reconnect();
        }
        else
        {
            // The timer drives onTick, which can finish the unpair without any matching event.
            startTimer();
        }
    }

    @Override
    public synchronized boolean matches(DeviceAction action, DeviceEvent event)
    {
        // Once completed, every later event is ignored, so the listener gets only one outcome from
        // here.
        if (this.completed || action.characteristic == null)
        {
            return false;
        }

        if (action.descriptor != null && action.descriptor == event.descriptor && event.type == BluetoothEvent.Event_didUpdateNotificationStateForCharacteristic)
        {
            // This returns true only when the flick could not be written. A successful send
            // returns false, keeping the action waiting for its write and value events.
            boolean fail = !sendUnpairFlick(action);

            if (fail)
            {
                action.completed = true;

                action.device.reconnect();

                if (this.callback3 != null)
                {
                    this.callback3.onUnpairState(UnpairState.UnpairStateFailed);
                }
            }

            return fail;
        }

        // A wasUnpaired event carries no characteristic. Only a gateway-only gateway finishes on
        // it; for others the null characteristic differs from the action's, so the check below
        // returns false.
        if (event.type == BluetoothEvent.Event_wasUnpaired && event.characteristic == null)
        {
            if (this.gateway.isGatewayOnly())
            {
                action.completed = true;
                action.stopTimer();
                if (this.callback3 != null)
                {
                    action.device.setUnit(null);
                    this.callback3.onUnpairState(UnpairState.UnpairStateSucceeded);
                }

                return true;
            }

            // if we're not gateway only we can ignore this and wait for the value notification
        }

        if (event.characteristic != action.characteristic)
        {
            return false;
        }

        if (event.type == BluetoothEvent.Event_didWriteValueForCharacteristic)
        {
            if (this.callback3 != null && !this.gateway.isGatewayOnly())
            {
                this.callback3.onUnpairState(UnpairState.UnpairStateStarting);
            }

            return false;
        }

        // Gateway-only devices do not use value notifications; only other devices reach the result
        // check below.
        if (event.type != BluetoothEvent.Event_didChangedValueForCharacteristic || this.gateway.isGatewayOnly())
        {
            return false;
        }

        action.completed = true;
        action.stopTimer();

        byte[] data = action.device.transformData(action.characteristic.getValue());
        // Missing or empty data, or a first byte of 0, is failure. For example, a transformed
        // value {1} succeeds and {0} fails.
        if (data == null || data.length <= 0 || data[0] == 0)
        {
            if (this.callback3 != null)
            {
                this.callback3.onUnpairState(UnpairState.UnpairStateFailed);
            }
        } else
        {
            if (this.callback3 != null)
            {
                action.device.setUnit(null);
                this.callback3.onUnpairState(UnpairState.UnpairStateSucceeded);
            }
        }

        action.device.reconnect();
        return true;
    }

    @Override
    public synchronized void onTick()
    {
        // A null gatt ends the action as failed, even before the timer condition below is checked.
        if (device.gatt == null) {
            completed = true;
            device.finishAction(this, true);
            if (this.callback3 != null) {
                this.callback3.onUnpairState(UnpairState.UnpairStateFailed);
            }
        }
        else if (this.timer != null && !this.completed && this.gateway.networkId == 0 && this.gateway.unitId == 0)
        {
            // the device reports no network or unit id, so treat unpairing as completed
            this.completed = true;

            if (this.callback3 != null)
            {
                device.setUnit(null);
                this.callback3.onUnpairState(UnpairState.UnpairStateSucceeded);
            }

            device.reconnect();
            device.finishAction(this, true);
        }
    }

    @Override
    public void onComplete(DeviceAction action)
    {
        if (this.callback3 != null)
        {
            this.callback3.onUnpairState(UnpairState.UnpairStateFailed);
        }

        // Reached on timeout, after no event or tick has finished the action.
        action.device.reconnect();
    }
}
