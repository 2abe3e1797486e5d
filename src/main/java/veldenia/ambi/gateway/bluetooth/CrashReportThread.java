/*
 * Gives its thread a looper, installs a Handler backed by CrashReportHandler as the connector's
 * handlerLooper, then loops until the looper quits.
 */
package veldenia.ambi.gateway.bluetooth;

import android.os.Handler;
import android.os.Looper;

class CrashReportThread implements Runnable
{
    final BluetoothConnector connector;

    CrashReportThread(BluetoothConnector connector)
    {
        this.connector = connector;
    }
    @Override
    public void run()
    {
        // prepare must come before the Handler is created, because the Handler binds to this
        // thread's looper.
        Looper.prepare();
        this.connector.handlerLooper = new Handler(new CrashReportHandler(this));
        Looper.loop();
    }
}
