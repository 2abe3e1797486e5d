/*
 * Runnable that calls HueConnector.stopDiscovery, which zeroes the discovery deadline;
 * scheduleDiscovery posts it for the deadline.
 */
package veldenia.ambi.gateway.hue;

class DiscoveryStopTask implements Runnable {
    DiscoveryStopTask(HueConnector connector) {
        this.connector = connector;
    }
    @Override
    public void run() {
        connector.stopDiscovery();
    }

    final HueConnector connector;
}
