/*
 * Calls connect on a captured BluetoothGatt when run and logs whether the request was accepted;
 * the result is not passed back to a caller.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGatt;

import veldenia.ambi.util.CasaLog;

class ReconnectTask implements Runnable {
    final BluetoothGatewayDevice owner;
    final BluetoothGatt gatt;

    ReconnectTask(BluetoothGatewayDevice owner, BluetoothGatt gatt) {
        this.owner = owner;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        boolean result = gatt.connect();
        CasaLog.info("reconnect " + result);
    }
}
