/*
 * Runs signature authentication as a device action. onRequest finds the uuidCa52 characteristic
 * and asks the cloud connector for a signature over the owner device's network info and response
 * data. SignatureCallback then either hands the bytes to sendSignature or calls fail. matches ends
 * the action on the auth-by-signature event, and fail, matches and onComplete each reconnect the
 * device.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import android.bluetooth.BluetoothGatt;

import veldenia.ambi.gateway.bluetooth.AuthType;
import veldenia.ambi.gateway.bluetooth.AuthenticatedPacket;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.BluetoothEvent;
import veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice;
import veldenia.ambi.gateway.bluetooth.DeviceAction;
import veldenia.ambi.gateway.bluetooth.DeviceEvent;
import veldenia.ambi.util.CasaLog;

import java.io.IOException;

class SignatureAuth extends DeviceAction
{
	final CommandGateway owner;

	SignatureAuth(CommandGateway owner, BluetoothGatewayDevice device)
	{
		super(device);

		this.owner = owner;
	}

	/**
	 * Looks up uuidCa52 again before writing. Success returns early, while a missing
	 * characteristic or an IOException falls through to fail, so the callback still gets false.
	 */
	void sendSignature(DeviceAction deviceState, byte[] signature)
	{
		deviceState.characteristic = deviceState.device.findCharacteristic(BluetoothConnector.uuidCa52);

		if (deviceState.characteristic != null) {
			AuthenticatedPacket packet = new AuthenticatedPacket(deviceState.device, AuthType.AuthTypeManager, 65, false, 11);

			try {
				packet.write(signature);
				deviceState.device.writeSignedData(packet, deviceState.characteristic);
				return;
			} catch (IOException iox) {
				CasaLog.error("sendSignatureAuth " + iox, iox);
			}
		}
		fail(deviceState);
	}

	/**
	 * Called both here and from SignatureCallback. It finishes the action, reports false to any
	 * callback, then reconnects.
	 */
	final void fail(DeviceAction deviceState)
	{
		deviceState.device.finishAction(deviceState, true);

		if (deviceState.callback != null)
			deviceState.callback.onResult(false);
		deviceState.device.reconnect();
	}

	@Override
	public void onRequest(DeviceAction deviceState) {

		deviceState.characteristic = deviceState.device.findCharacteristic(BluetoothConnector.uuidCa52);

		if (deviceState.characteristic != null) {
			owner.getConnector().getDomain().getCloudConnector().requestSignature(owner.device.getNetworkInfo(), owner.device.getResponseData(), new SignatureCallback(this, deviceState));
		}
		else {
			fail(deviceState);
		}
	}

	@Override
	public boolean matches(DeviceAction deviceState, DeviceEvent event) {

		// Only an auth-by-signature event on the very same characteristic object ends the action,
		// and the GATT status decides success.
		if (!(event.characteristic == deviceState.characteristic)) {
			return false;
		}

		if ( !( event.type == BluetoothEvent.Event_wasAuthBySig ) ) {
			return false;
		}

		if (deviceState.callback != null) {
			deviceState.callback.onResult(event.status == BluetoothGatt.GATT_SUCCESS);
		}

		deviceState.completed = true;
		deviceState.device.reconnect();
		return true;
	}

	@Override
	public void onComplete(DeviceAction deviceState) {

		// This path always reports false.
		if ( deviceState.callback != null ) {
			deviceState.callback.onResult(false);
		}

		deviceState.device.reconnect();
	}
}
