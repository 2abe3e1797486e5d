/*
 * Handles the result of a characteristic read. Any read bytes go to the owning unit's receiveData,
 * and a parse IOException is logged rather than thrown. It then tells the owner that the
 * connection on this gatt has opened and schedules an immediate dispatch.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import android.bluetooth.BluetoothGatt;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.io.IOException;

class CharacteristicReadTask implements Runnable {
    final BluetoothUnit owner;
    final byte[] value;
    final BluetoothGatt gatt;

    CharacteristicReadTask(BluetoothUnit owner, byte[] value, BluetoothGatt gatt) {
        this.owner = owner;
        this.value = value;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        if (value != null) {
            try {
                owner.receiveData(value);
            } catch (IOException e) {
                CasaLog.error(this + " onCharacteristicRead: readIncomingState (value=" + UiUtils.bytesToString(value) + ") throws " + e, e);
            }
        }
        // This runs after any data has been handled, and scheduleDispatch(0) follows whether or not
        // parsing succeeded.
        owner.handleConnectionOpened(gatt);
        owner.scheduleDispatch(0);
    }
}
