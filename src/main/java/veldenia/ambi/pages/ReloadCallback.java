/*
 * Forwards a result to the host's startPairing with the stored gateway and device cell. The ok
 * flag passes through, so startPairing handles both success and failure.
 */
package veldenia.ambi.pages;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.ResultListener;

class ReloadCallback implements ResultListener {
    final NearbyDevicesPage host;
    final GatewayInfo target;
    final DeviceCell task;

    ReloadCallback(NearbyDevicesPage nearbyDevicesPage, GatewayInfo gatewayInfo, DeviceCell deviceCell) {
        this.host = nearbyDevicesPage;
        this.target = gatewayInfo;
        this.task = deviceCell;
    }

    @Override
    public void onResult(boolean ok) {
        this.host.startPairing(this.target, this.task, ok);
    }
}
