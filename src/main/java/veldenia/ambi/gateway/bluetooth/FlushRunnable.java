/*
 * Defers BluetoothGateway.performFlush by re-posting one runnable through two queues; the final
 * step clears the gateway's flushScheduled flag just before flushing.
 */
package veldenia.ambi.gateway.bluetooth;

import android.os.Handler;

import veldenia.ambi.util.CasaLog;

class FlushRunnable implements Runnable {
    /**
     * Holds 0, 1 or 2 and is never reset, so running this instance again after the flush goes
     * straight to performFlush.
     */
    private int flushStep;
    final BluetoothGateway connector;
    final Handler handler;

    FlushRunnable(BluetoothGateway connector, Handler handler) {
        this.connector = connector;
        this.handler = handler;
    }

    // passes once through the UI thread and once through the handler before flushing
    @Override
    public void run() {
        CasaLog.info("runflush " + flushStep);
        if (flushStep == 0) {
            flushStep = 1;
            connector.connector.getDomain().getCasa().runOnUiThread(this);
        } else if (flushStep == 1) {
            flushStep = 2;
            handler.post(this);
        } else {
            connector.flushScheduled = false;
            connector.performFlush();
        }
    }
}
