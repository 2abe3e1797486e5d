/*
 * Broadcast receiver for Bluetooth adapter state changes. When the adapter turns off, the
 * connector's LE service is closed; when it turns on, any held service is closed and the connector
 * is initialized again. Other states are only logged, and any exception while reacting is logged
 * rather than thrown.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import veldenia.ambi.util.CasaLog;

class StateReceiver extends BroadcastReceiver
{
    final BluetoothConnector connector;

    StateReceiver(BluetoothConnector connector)
    {
        super();
        this.connector = connector;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        // The extra is read without a default, so a missing value gives 0, which matches neither
        // STATE_OFF nor STATE_ON.
        int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
        CasaLog.info(this + " received " + intent + " state " + state);
        try
        {
            if (state == BluetoothAdapter.STATE_OFF)
            {
                CasaLog.info(this + " received bt off");
                this.connector.closeLeService(false);
            }
            else if (state == BluetoothAdapter.STATE_ON)
            {
                CasaLog.info(this + " received bt on");
                // When an adapter is already held, the service is closed first, so initialize
                // starts from a closed service.
                if (this.connector.bluetoothAdapter != null)
                {
                    this.connector.closeLeService(false);
                }
                this.connector.initialize(false);
            }
        }
        catch (Throwable e)
        {
            CasaLog.error(this + " onReceive " + e, e);
        }
    }
}
