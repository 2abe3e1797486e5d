/*
 * Pairs a device with a network by writing a pair request that carries the network's UUID, keys,
 * channels and mode. The layout of that request depends on whether the gateway is gateway-only. In
 * gateway-only admin pairing, the device must first answer a random challenge with a signature
 * from a known domain public key. matches then moves through three steps: notification enabled,
 * challenge written, and signed reply received, followed by the pair request's write. Every
 * outcome, including a timeout or a timer tick that sees the assigned unit id, goes through
 * finishPairing. finishPairing stops the timer, completes the unit pairing, calls the callback
 * once and reconnects.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.model.Cell;
import veldenia.ambi.model.DeviceKey;
import veldenia.ambi.model.EventType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

import java.io.IOException;

/**
 * Operation used to send the pairing command to an unpaired device.
 */
class PairOperation extends DeviceAction
{
    final BluetoothGatewayDevice gateway;
    final Unit device2;
    final Network2 network;
    final boolean adminPairing;
    final Cell userAccount;
    /**
     * Set before the pair request on the direct path, or when the challenge write completes on the
     * challenge path. Once it is set, value notifications are read as challenge replies and the
     * next write completion ends pairing.
     */
    private boolean challengeSent;
    /**
     * Holds 32 fresh random bytes for each sendChallenge call.
     */
    private byte[] challenge;
    /**
     * Holds the device's response data followed by the challenge; the device's signature is
     * verified against these bytes.
     */
    private byte[] digest;
    /**
     * Resolved once by sendPairRequest and cleared by finishPairing, so finishUnitPairing runs at
     * most once for each resolved unit.
     */
    private Unit pendingDevice;

    PairOperation(BluetoothGatewayDevice gateway, BluetoothGatewayDevice device, Unit device2, Network2 network, boolean adminPairing, Cell userAccount)
    {
        super(device);
        this.gateway = gateway;
        this.device2 = device2;
        this.network = network;
        this.adminPairing = adminPairing;
        this.userAccount = userAccount;
    }

    /**
     * This may run more than once, for example from checkChallenge and then again from matches.
     * Later calls find the callback and pendingDevice already cleared, so they report nothing
     * further.
     */
    private void finishPairing(BluetoothGatewayDevice.PairResponse pairResponse)
    {
        stopTimer();

        boolean successful = pairResponse == BluetoothGatewayDevice.PairResponse.PairResponseOK;
        if (pairResponse == BluetoothGatewayDevice.PairResponse.PairResponseUntrusted)
        {
            // unblock the device after an untrusted response
            device.setBlocked(false);
        }

        if (pendingDevice != null)
        {
            this.network.finishUnitPairing(pendingDevice, userAccount, gateway, successful);
            pendingDevice = null;
        }

        // Only success dispatches deviceFound, with the gateway, to the network's domain.
        if (successful)
        {
            network.getDomain().dispatchSignal(EventType.deviceFound, gateway);
            if (this.callback != null)
            {
                this.callback.onResult(true);
            }
        }
        else
        {
            if (this.callback != null)
            {
                this.callback.onResult(false);
            }
        }

        // Clearing the callback keeps any repeated finishPairing from reporting a second result.
        this.callback = null;
        device.reconnect();
    }

    /**
     * Verifies the device's signature on the challenge and, if it passes, sends the pairing request.
     */
    private boolean checkChallenge(DeviceAction action, DataReader data)
    {
        try
        {
            CasaLog.info("checkChallenge: " + UiUtils.toHex(data.getBuffer()));
            // The reply is read as a type byte, an int key id and a 64-byte signature. If the type
            // is not ConfigActionDeviceChallenge, the result is Failed.
            int type = data.readByte();
            if (type != AttributeType.ConfigActionDeviceChallenge.ordinal())
            {
                CasaLog.info("not challenge");
                finishPairing(BluetoothGatewayDevice.PairResponse.PairResponseFailed);
                return false;
            }
            int keyId = data.readInt();
            DeviceKey key = gateway.domain.getPublicKey(keyId);
            // An unknown or invalid key gives Untrusted rather than Failed, which also clears the
            // device's blocked flag.
            if (key == null || !key.isValid())
            {
                CasaLog.info("no key " + keyId + " pk=" + key);
                finishPairing(BluetoothGatewayDevice.PairResponse.PairResponseUntrusted);
                return false;
            }
            CasaLog.info("checkChallenge: keyId=" + keyId + " key=" + UiUtils.toHex(key.getKey()));
            byte[] signature = data.readBytes(64);
            CasaLog.info("signature " + UiUtils.toHex(signature));
            boolean verified = action.device.verifyResponse(key, digest, signature);
            CasaLog.info("verify key=" + keyId + ", ok=" + verified);
            if (!verified)
            {
                finishPairing(BluetoothGatewayDevice.PairResponse.PairResponseUntrusted);
                return false;
            }
            // Only a verified signature leads to the pair request, and its send result becomes
            // this method's result.
            return sendPairRequest(action);
        }
        catch (IOException ex)
        {
            // An IOException returns false without calling finishPairing; matches then finishes
            // with Failed.
            CasaLog.error("checkChallengeResponse " + ex, ex);
        }

        return false;
    }

    private boolean sendChallenge(DeviceAction action)
    {
        // A new challenge is made on every call, so each digest is tied to one challenge.
        challenge = UiUtils.randomBytes(32);
        try
        {
            ByteWriter message = new ByteWriter(60);
            // The device response data, then the challenge: what the device can sign before it
            // has any key of the network. 60 is only the initial capacity.
            message.write(action.device.getResponseData());
            message.write(challenge);
            digest = message.toByteArray();
            CasaLog.info("digest " + UiUtils.toHex(digest));
        }
        catch (Exception e)
        {
            CasaLog.error("sendChallenge " + e, e);
            return false;
        }

        AuthenticatedPacket cmd = new AuthenticatedPacket(action.device, AuthType.AuthTypeNone, 0x21, true, 6);
        try
        {
            cmd.writeByte(AttributeType.ConfigActionDeviceChallenge.ordinal());
            cmd.write(challenge);
        }
        catch (IOException e)
        {
            return false;
        }

        synchronized (action.device)
        {
            return cmd.writeTo(action.characteristic, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, action.device.nextNotifyId());
        }
    }

    private boolean sendPairRequest(DeviceAction action)
    {
        // Nothing is sent while the gateway reports a nonzero unit id or no characteristic is set.
        // Returning false sends the caller into its failure path.
        if (this.gateway.unitId != 0 || action.characteristic == null)
        {
            // veto!
            return false;
        }

        if (pendingDevice == null)
        {
            // A given device2 is preferred; otherwise the network resolves a unit for the gateway.
            pendingDevice = device2 != null ? device2 : this.network.resolveUnit(this.gateway, null);
        }

        if (pendingDevice == null)
        {
            return false;
        }

        AuthenticatedPacket cmd = new AuthenticatedPacket(action.device, AuthType.AuthTypeNone, 0x2B, true, 6);
        byte[] uuid = UiUtils.uuidToBytes(this.network.getUuidValue());

        try
        {
            cmd.writeByte(AttributeType.AttributePair.ordinal());
            // The gateway-only layout ORs 0x80 into the mode byte when prototypes are allowed. For
            // example, mode ordinal 2 gives 0x82, or 0x02 without prototypes. The other layout
            // writes the plain ordinal.
            if (this.gateway.isGatewayOnly())
            {
                cmd.write(this.network.getManagerKey());
                cmd.write(uuid);
                cmd.writeShort(this.network.getChannels());
                cmd.writeByte(this.network.getMode().ordinal() | (this.network.isPrototypesAllowed() ? 0x80 : 0x00));
                cmd.writeByte(pendingDevice.getDeviceId());
                cmd.write(this.network.getOrCreateKeyStore().toBytes());
            }
            else
            {
                cmd.writeByte(pendingDevice.getDeviceId());
                cmd.write(uuid);
                cmd.write(this.network.getVisitorKey());
                cmd.write(this.network.getManagerKey());
                cmd.writeShort(this.network.getChannels());
                cmd.writeByte(this.network.getMode().ordinal());
            }
        }
        catch (IOException e)
        {
            return false;
        }

        synchronized (action.device)
        {
            // The unit id is checked again under the device lock, right before writing, so an id
            // reported after the first check still stops the write.
            if (this.gateway.unitId != 0 || !cmd.writeTo(action.characteristic, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, action.device.nextNotifyId()))
            {
                return false;
            }
        }

        // The timer starts only after the write is accepted; onTick and the timeout in onComplete
        // depend on it.
        startTimer();
        return true;
    }

    @Override
    public void onRequest(DeviceAction action)
    {
        action.characteristic = action.device.findCharacteristic(BluetoothConnector.uuidCa50);
        boolean success = false;

        if (action.characteristic != null)
        {
            // A device2 whose fixture is not loaded is refreshed through the Bluetooth gateway,
            // when one exists. Pairing goes on either way.
            if (this.device2 != null && !this.device2.getFixture().isLoaded())
            {
                // refresh the unit through the gateway
                BluetoothGateway g = network.getGatewayManager().getBluetoothGateway();
                if (g != null)
                {
                    g.refreshUnit(this.device2);
                }
            }

            // Non-gateway-only devices, and gateway-only pairing without admin, skip the challenge
            // and send the pair request straight away.
            if (!action.device.isGatewayOnly() || !adminPairing)
            {
                challengeSent = true;
                success = sendPairRequest(action);
            }
            else
            {
                success = enableNotifications();
            }
        }

        if (!success)
        {
            CasaLog.info("BtDevice.pairToNetwork failed");

            // The action is finished before finishPairing reports the failure.
            action.device.finishAction(action, true);

            finishPairing(BluetoothGatewayDevice.PairResponse.PairResponseFailed);
        }
    }

    @Override
    public synchronized boolean matches(DeviceAction action, DeviceEvent event)
    {
        boolean result = false;

        // Once notifications are enabled on the gateway-only path, the challenge is sent. This
        // returns true, ending the action, only if the challenge could not be written.
        if (action.device.isGatewayOnly() && action.descriptor != null && action.descriptor == event.descriptor)
        {
            if (event.type == BluetoothEvent.Event_didUpdateNotificationStateForCharacteristic)
            {
                result = !sendChallenge(action);
                if (result)
                {
                    finishPairing(BluetoothGatewayDevice.PairResponse.PairResponseFailed);
                }

                return result;
            }
        }

        if (event.characteristic != action.characteristic)
        {
            return false;
        }

        if (action.device.isGatewayOnly())
        {
            // The raw value must be accepted by handleRaw before it is checked. If the pair
            // request is sent, this returns false and waits for that write; otherwise pairing
            // finishes as Failed and this returns true.
            if (event.type == BluetoothEvent.Event_didChangedValueForCharacteristic && challengeSent)
            {
                result = false;
                byte[] value = action.characteristic.getValue();
                if (value != null)
                {
                    DataReader data = new DataReader(value);
                    if (action.device.handleRaw(data, 1))
                    {
                        result = checkChallenge(action, data);
                    }
                }

                if (!result)
                {
                    finishPairing(BluetoothGatewayDevice.PairResponse.PairResponseFailed);
                }

                return !result;
            }
            else if (!action.completed && event.type == BluetoothEvent.Event_didWriteValueForCharacteristic)
            {
                // On the challenge path, the first write completion is the challenge itself: it
                // sets challengeSent and keeps waiting. On the direct path challengeSent is
                // already true, so the first write completion ends pairing.
                if (challengeSent)
                {
                    // ok we're really done, complete the operation
                    action.completed = true;

                    CasaLog.info("pairing done " + event.status + " callback=" + action.callback);

                    // Success needs status 0, a resolved pendingDevice, and a gateway unit id of 0
                    // or equal to the pending id. For example, pending id 7 with unitId 7 gives
                    // OK, but unitId 3 gives Failed.
                    result = event.status == 0;
                    result = result && pendingDevice != null && (gateway.unitId == 0 || gateway.unitId == pendingDevice.getDeviceId());

                    finishPairing(result ? BluetoothGatewayDevice.PairResponse.PairResponseOK : BluetoothGatewayDevice.PairResponse.PairResponseFailed);

                    return true;
                }
                else
                {
                    challengeSent = true;
                    return false;
                }
            }
        }
        else if (!action.completed && event.type == BluetoothEvent.Event_didWriteValueForCharacteristic)
        {
            // ok we're really done, complete the operation
            action.completed = true;

            CasaLog.info("pairing done " + event.status + " callback=" + action.callback);

            result = event.status == 0;
            result = result && pendingDevice != null && (gateway.unitId == 0 || gateway.unitId == pendingDevice.getDeviceId());

            finishPairing(result ? BluetoothGatewayDevice.PairResponse.PairResponseOK : BluetoothGatewayDevice.PairResponse.PairResponseFailed);

            return true;
        }
        return false;
    }

    @Override
    public void onTick()
    {
        // Needs a running timer, the action not yet completed, the gateway on this same network,
        // and its unit id equal to the pending device's. For example, pending id 7 and a reported
        // id of 7.
        if (this.timer != null && !this.completed && this.gateway.network == this.network && this.pendingDevice != null && this.gateway.unitId == this.pendingDevice.getDeviceId())
        {
            // the device already reports the assigned unit id, so treat pairing as completed
            CasaLog.info(this + "pairing completed from timer");

            // The action is finished before finishPairing, matching the order used on the failure
            // path in onRequest.
            device.finishAction(this, true);
            finishPairing(BluetoothGatewayDevice.PairResponse.PairResponseOK);
        }
    }

    @Override
    public void onComplete(DeviceAction result)
    {
        CasaLog.info("pairing timeout");
        // A timeout reports PairResponseTimeout through the same path as every other outcome.
        finishPairing(BluetoothGatewayDevice.PairResponse.PairResponseTimeout);
    }
}
