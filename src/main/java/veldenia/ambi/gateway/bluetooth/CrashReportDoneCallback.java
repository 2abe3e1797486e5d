/*
 * Runs when one crash report load finishes: it logs the outcome, drops this device from the head
 * of the connector's pending list, and starts the next load if entries remain.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.util.CasaLog;

class CrashReportDoneCallback implements ResultListener
{
    final BluetoothConnector connector;
    final BluetoothGatewayDevice device;

    CrashReportDoneCallback(BluetoothConnector connector, BluetoothGatewayDevice dev)
    {
        this.connector = connector;
        device = dev;
    }

    @Override
    public void onResult(boolean success)
    {
        CasaLog.info("done crash report success=" + success + " device=" + this.device);
        synchronized (this.connector.pendingCrashes)
        {
            // Removal happens only while this device is still at the head, so a second call for
            // the same device does not drop another device's entry.
            if (connector.pendingCrashes.size() > 0 && this.connector.pendingCrashes.get(0) == this.device)
            {
                this.connector.pendingCrashes.remove(0);
            }
            if (this.connector.pendingCrashes.size() == 0)
            {
                return;
            }
        }
        // Called after the synchronized block, so loadNextCrash does not run while the pending
        // list's monitor is held.
        this.connector.loadNextCrash();
    }
}
