/*
 * Gateway device that refuses firmware queries for networks lacking a manager key and restarts
 * service discovery on reset. It parses the first read of the handshake characteristic, uuidCa52
 * or uuidCa51 depending on altUuids. That read fills the 8-byte response data and, when a session
 * exists, an optional trailer of unit id, flags, mtu and protocol version. Only after that is the
 * connection treated as opened, and all other reads go to the base class.
 */
package veldenia.ambi.gateway.bluetooth.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.MacAddress;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

public class HandshakeConnector extends BluetoothGatewayDevice {

	public HandshakeConnector(MacAddress address, BluetoothConnector connector) {
		super(address, connector);
	}

	// only passes on to the base class when the network has a manager key
	@Override
	public void sendFirmwareQuery(ResultListener callback) {
		Network2 network = getNetworkInfo();

		if ( ( network == null) || ( network.getManagerKey() == null ) ) {
			CasaLog.info("unpairWithCallback called with null or unpaired network");
			if(callback != null) {
				callback.onResult(false);
			}
		}
		else {
			super.sendFirmwareQuery(callback);
		}
	}

	@Override
	protected synchronized void onReset() {

		// Resets mtu to 23 before discovery so a value from an earlier handshake is not kept.
		// connectTime is stamped only while a gatt handle exists.
		mtu = 23;
		if (gatt != null) {
			connectTime = System.currentTimeMillis();
			if (gatt != null)
				gatt.discoverServices();
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		CasaLog.info("onCharacteristicRead " + gatt + " characteristic=" + characteristic + " status=" + status);
		// Once responseData is set, or for any other characteristic, the read goes to the base
		// class, so only the first handshake read is parsed here.
		if (responseData != null || !matchUuid(characteristic.getUuid(), altUuids ? BluetoothConnector.uuidCa52 : BluetoothConnector.uuidCa51)) {
			super.onCharacteristicRead(gatt, characteristic, status);
			return;
		}
		int delay = 0;
		if (status == 0) {
			final byte[] data = characteristic.getValue();
			// The first 8 bytes become responseData. A shorter value leaves the new array unfilled
			// and skips the trailer, yet the connection is still opened.
			responseData = new byte[8];
			if (data != null && data.length >= responseData.length) {
				System.arraycopy(data, 0, responseData, 0, responseData.length);
				CasaLog.info("set connection hash: " + UiUtils.toHex(responseData));
				int i = responseData.length;

				// Each trailer byte is read only if present, in this order: unit id, flags, mtu,
				// protocol version, high flag byte. A missing field takes its default of unit 0,
				// flags 0, mtu 23 or protocol 0. For example, an 11-byte value sets unit id, flags
				// and mtu, and protocolVersion becomes 0.
				if ( hasSession() ) {
					if (data.length > i) {
						setUnitId(data[i++]&0xff); // unit id
						CasaLog.info("set bluetoothGateway unit id "+getUnitCount());

						if (data.length > i) {
							flags = data[i++]&0xff; // flags
							CasaLog.info("flags = "+String.format("%x", flags));

							if (data.length > i) {
								mtu = data[i++]&0xff; // mtu
								CasaLog.info("mtu = "+mtu);

								if (data.length > i) {
									protocolVersion = data[i++]&0xff; // protocol version
									CasaLog.info("protocolVersion = "+protocolVersion);

									if (data.length > i) {
										// The extra byte fills bits 8 to 15 of flags, so 0x01 here
										// adds 0x100.
										flags |= (data[i++]&0xff)<<8; // more flags
									}
								}
								else {
									protocolVersion = 0;
								}
							}
							else {
								mtu = 23;
							}
						}
						else {
							flags = 0;
						}
					}
					else {
						setUnitId(0);
					}
				}
			}
			handleConnectionOpened(gatt);
		} else {
			// A failed read marks the error and disconnects, and the dispatch below then waits
			// 1000 ms instead of 0.
			hasError = true;
			CasaLog.info("onCharacteristicRead " + gatt.getDevice().getAddress() + " status = " + status);
			disconnect();
		}
		scheduleDispatch(hasError ? 1000 : delay);
	}	

}
