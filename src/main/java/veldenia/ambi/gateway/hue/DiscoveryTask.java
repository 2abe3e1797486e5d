/*
 * Timer task, run every 1500 ms by HueConnector.startTimer, that refreshes gateways unless a
 * refresh is already running or the timer has been stopped.
 */
package veldenia.ambi.gateway.hue;

import java.util.TimerTask;

class DiscoveryTask extends TimerTask {
    DiscoveryTask(HueConnector connector) {
        this.connector = connector;
    }

    final HueConnector connector;

    @Override
    public void run() {
        if (connector.refreshing)
            return;
        if (connector.timer != null) {
            connector.refreshGateways();
        }
    }
}
