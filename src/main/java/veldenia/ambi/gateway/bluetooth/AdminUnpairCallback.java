/*
 * Handles the result of a request that yields an admin key as a byte array, then writes an unpair
 * command carrying that key to the device's uuidCa50 characteristic. Several cases end the same
 * way: a failed result, a non-array object, a missing characteristic, an IOException or a refused
 * write. In each, the action is finished, its callback gets false and the device reconnects. When
 * the write is sent, the owner's timer starts and the method returns early, leaving completion to
 * later timer ticks and events.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.util.CasaLog;

import java.io.IOException;

class AdminUnpairCallback implements ResultCallback
{
    final WriteRequest owner;
    final DeviceAction op;

    AdminUnpairCallback(WriteRequest owner, DeviceAction op)
    {
        this.owner = owner;
        this.op = op;
    }

    @Override
    public void onResult(Result result, Object resultObject)
    {
        boolean sent = false;
        // An OK result whose object is not a byte array is treated exactly like a missing key.
        if (result == Result.ResultOk && resultObject instanceof byte[])
        {
            byte[] key = (byte[]) resultObject;

            DeviceAction unpair = op;
            unpair.characteristic = unpair.device.findCharacteristic(BluetoothConnector.uuidCa50);
            CasaLog.info(op.device + "start unpairWithAdmin");

            if (unpair.characteristic != null)
            {
                // The auth type follows the device's UUID set: AuthTypeMaster for alt UUIDs,
                // AuthTypeNone otherwise.
                AuthenticatedPacket unpairAdminCmd = new AuthenticatedPacket(unpair.device, -1, unpair.device.usesAltUuids() ? AuthType.AuthTypeMaster : AuthType.AuthTypeNone);
                try
                {
                    // Field order differs by device. Gateway-only devices and devices without alt
                    // UUIDs get the UnpairAdmin attribute byte followed by the key. Other alt-UUID
                    // devices get the key followed by the Unpair attribute byte.
                    if (op.device.isGatewayOnly() || !op.device.usesAltUuids())
                    {
                        unpairAdminCmd.writeByte(AttributeType.AttributeUnpairAdmin.ordinal());
                        unpairAdminCmd.write(key);
                    }
                    else
                    {
                        unpairAdminCmd.write(key);
                        unpairAdminCmd.writeByte(AttributeType.AttributeUnpair.ordinal());
                    }
                    // Taking the next notify id and writing happen under the device lock, as one
                    // step against other code that locks the device.
                    synchronized (op.device)
                    {
                        sent = unpairAdminCmd.writeTo(unpair.characteristic, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, op.device.nextNotifyId());
                    }
                }
                catch (IOException e)
                {
                    CasaLog.error("unpairWithAdmin " + e, e);
                }
            }

            if (sent)
            {
                // On a successful send the owner starts polling for the unpair to show, and the
                // method returns without reconnecting.
                this.owner.startTimer();

                BluetoothGateway b =
                        this.owner.transport.network != null && this.owner.transport.network.getGatewayManager() != null
                                ? this.owner.transport.network.getGatewayManager().getBluetoothGateway()
                                : null;
                // The refresh runs only for an admin network and a unit with a positive device id;
                // an id of 0 or below is skipped.
                if (b != null && this.owner.transport.network.isAdmin() && this.owner.transport.unit != null && this.owner.transport.unit.getDeviceId() > 0) {
                    b.refreshUnit(this.owner.transport.unit);
                }
                return;
            }
            else
            {
                CasaLog.info(op.device + " unpairWithAdmin failed");
                op.device.finishAction(op, true);
                if (op.callback != null)
                {
                    op.callback.onResult(false);
                }
            }
        }
        else
        {
            CasaLog.info(op.device + " unpairWithAdmin failed, no key");
            op.device.finishAction(op, true);
            if (op.callback != null)
            {
                op.callback.onResult(false);
            }
        }

        // Only the two failure paths reach this reconnect, since a sent write returns above.
        op.device.reconnect();
    }
}
