/*
 * Handles scan messages on the scan thread: a message with what 1 whose obj is a two-element array
 * of device and byte data, with signal strength in arg2, goes to the connector's handleScanResult.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import veldenia.ambi.util.CasaLog;

class ScanMessageHandler implements Handler.Callback
{
    final ScanThread scanThread;

    ScanMessageHandler(ScanThread st)
    {
        this.scanThread = st;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        if (msg.what == 1 && msg.obj != null)
        {
            Object[] params = (Object[]) msg.obj;
            if (params.length == 2)
            {
                BluetoothDevice dev = (BluetoothDevice) params[0];
                byte[] data = (byte[]) params[1];
                int rssi = msg.arg2;
                // Exceptions from handling are logged, so one bad result does not end the looper
                // thread.
                try
                {
                    this.scanThread.connector.handleScanResult(dev, rssi, data);
                }
                catch (Throwable e)
                {
                    CasaLog.error(this.scanThread.connector + " doScan " + e, e);
                }
                return true;
            }
        }
        // Any other message, or an array of the wrong length, returns false and is left to the
        // Handler's own handleMessage.
        return false;
    }
}
