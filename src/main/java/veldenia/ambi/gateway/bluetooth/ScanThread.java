/*
 * Gives its thread a looper and publishes a Handler backed by ScanMessageHandler as the
 * connector's callbackHandler before looping.
 */
package veldenia.ambi.gateway.bluetooth;

import android.os.Handler;
import android.os.Looper;

class ScanThread implements Runnable
{
    final BluetoothConnector connector;

    ScanThread(BluetoothConnector connector)
    {
        this.connector = connector;
    }
    @Override
    public void run()
    {
        Looper.prepare();
        // The field is set only once this thread runs, so it stays null until then.
        this.connector.callbackHandler = new Handler(new ScanMessageHandler(this));
        Looper.loop();
    }
}
