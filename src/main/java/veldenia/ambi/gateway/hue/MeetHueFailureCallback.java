/*
 * Error listener for the meethue nupnp request that closes the discovery window by zeroing the
 * deadline and logs the error; no gateways change.
 */
package veldenia.ambi.gateway.hue;

import veldenia.ambi.gateway.cloud.ErrorListener;
import veldenia.ambi.util.CasaLog;

class MeetHueFailureCallback implements ErrorListener {
    MeetHueFailureCallback(HueConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onError(int status, String error) {
        connector.discoverDeadline = 0;
        CasaLog.info(this + " MeetHUEDiscovery failure " + error);
    }

    final HueConnector connector;
}
