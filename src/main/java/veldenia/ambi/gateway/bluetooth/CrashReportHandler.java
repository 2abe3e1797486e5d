/*
 * Message callback for the connector's worker looper: a message with what 2 that carries a device
 * makes that device process its queue, and any error is logged rather than thrown.
 */
package veldenia.ambi.gateway.bluetooth;

import android.os.Handler;
import android.os.Message;

import veldenia.ambi.util.CasaLog;

class CrashReportHandler implements Handler.Callback
{
    final CrashReportThread thread;

    CrashReportHandler(CrashReportThread crt)
    {
        this.thread = crt;
    }
    @Override
    public boolean handleMessage(Message msg)
    {
        BluetoothGatewayDevice dev = (BluetoothGatewayDevice) msg.obj;
        if (msg.what == 2 && dev != null)
        {
            try
            {
                dev.processQueue();
            }
            catch (Throwable e)
            {
                CasaLog.error(this + " handleMessage " + e, e);
            }
        }
        // Every message counts as handled, so the Handler's own handleMessage is never called for
        // it.
        return true;
    }
}
