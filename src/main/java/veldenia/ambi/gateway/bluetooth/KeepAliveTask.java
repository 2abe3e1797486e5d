/*
 * Timer task that calls the connector's periodicCheck on each run while connector.timerTask is
 * non-null. Clearing that field stops the checks even if the timer keeps firing.
 */
package veldenia.ambi.gateway.bluetooth;

import java.util.TimerTask;

class KeepAliveTask extends TimerTask {
    final BluetoothConnector connector;

    KeepAliveTask(BluetoothConnector connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        if (this.connector.timerTask != null) {
            this.connector.periodicCheck();
        }

    }
}
