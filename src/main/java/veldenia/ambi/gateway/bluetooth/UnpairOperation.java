/*
 * Unpairs a device by writing a manager-authenticated Unpair command to its uuidCa50
 * characteristic. Completion can come from the first write-completed event, with GATT_SUCCESS
 * meaning success. It can also come from a timer tick that sees the gateway report network and
 * unit id 0. A timeout reports failure. Each ending path reconnects the device.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.model.AccessRole;
import veldenia.ambi.util.CasaLog;

/**
 * Operation used to unpair a nearby device from its network.
 */
class UnpairOperation extends DeviceAction
{
    final BluetoothGatewayDevice gateway;

    UnpairOperation(BluetoothGatewayDevice gateway, BluetoothGatewayDevice device)
    {
        super(device);
        this.gateway = gateway;
    }

    @Override
    public void onRequest(DeviceAction action)
    {
        // When gateway-only, unpairing goes on only if the device's denial reason includes
        // RoleAdmin. Otherwise it fails at once with false and a reconnect.
        if (this.gateway.isGatewayOnly() && !action.device.getDenialReason().includes(AccessRole.RoleAdmin))
        {
            CasaLog.info(action.device + " unpair failed " + action.device.getDenialReason());
            action.device.finishAction(action, true);

            if (action.callback != null)
            {
                action.callback.onResult(false);
            }
            action.device.reconnect();
            return;
        }

        action.characteristic = action.device.findCharacteristic(BluetoothConnector.uuidCa50);
        boolean result;

        CasaLog.info(action.device + "start unpair with callback");

        if (action.characteristic != null)
        {
            // The command body is just the Unpair attribute, authenticated as manager.
            AuthenticatedPacket unpairCmd = new AuthenticatedPacket(action.device, AttributeType.AttributeUnpair.ordinal(), AuthType.AuthTypeManager);

            synchronized (action.device)
            {
                // Taking the notify id and writing happen together under the device lock.
                result = unpairCmd.writeTo(action.characteristic, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, action.device.nextNotifyId());
            }
        }
        else
        {
            result = false;
        }

        if (!result)
        {
            CasaLog.info(action.device + " unpair failed");

            action.device.finishAction(action, true);

            if (action.callback != null)
            {
                action.callback.onResult(false);
            }
            action.device.reconnect();
        }
        else
        {
            // On a sent write the timer starts. The unit is refreshed only for an admin network
            // and a unit with a positive device id.
            startTimer();

            BluetoothGateway bg =
                    gateway.network != null && gateway.network.getGatewayManager() != null
                            ? gateway.network.getGatewayManager().getBluetoothGateway()
                            : null;
            if (bg != null && gateway.network.isAdmin() && this.gateway.unit != null && this.gateway.unit.getDeviceId() > 0) {
                bg.refreshUnit(this.gateway.unit);
            }
        }
    }

    @Override
    public boolean matches(DeviceAction action, DeviceEvent event)
    {
        // Only a write completion on this action's own characteristic ends the action; every other
        // event is ignored.
        if (event.type != BluetoothEvent.Event_didWriteValueForCharacteristic)
        {
            return false;
        }

        if (event.characteristic != action.characteristic)
        {
            return false;
        }

        if (action.callback != null)
        {
            final boolean success = event.status == BluetoothGatt.GATT_SUCCESS;
            if (success) {
                // The unit is cleared only on GATT_SUCCESS, and only when a callback is present.
                action.device.setUnit(null);
            }
            action.callback.onResult(success);
        }
        // The action is marked completed even with no callback, so onTick cannot report a second
        // result.
        action.completed = true;

        action.device.reconnect();

        return true;
    }

    @Override
    public void onTick()
    {
        // Needs a running timer and the action not yet completed. The gateway then reporting
        // network and unit id 0 counts as success, like a successful write.
        if (this.timer != null && !this.completed && this.gateway.networkId == 0 && this.gateway.unitId == 0)
        {
            // the device reports no network or unit id, so treat unpairing as completed
            this.completed = true;

            if (this.callback != null)
            {
                device.setUnit(null);
                this.callback.onResult(true);
            }

            device.reconnect();
            device.finishAction(this, true);
        }
    }

    @Override
    public void onComplete(DeviceAction action)
    {
        // A timeout reports false and reconnects.
        if (action.callback != null)
        {
            action.callback.onResult(false);
        }

        action.device.reconnect();
    }

}
