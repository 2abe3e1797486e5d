/*
 * Forwards a result to the host's replaceDevice with the stored gateway and device cell. The ok
 * flag passes through, so replaceDevice handles both success and failure.
 */
package veldenia.ambi.pages;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.ResultListener;

class UpdateResultCallback implements ResultListener {
    final NearbyDevicesPage host;
    final GatewayInfo target;
    final DeviceCell task;

    UpdateResultCallback(NearbyDevicesPage nearbyDevicesPage, GatewayInfo gatewayInfo, DeviceCell deviceCell) {
        this.host = nearbyDevicesPage;
        this.target = gatewayInfo;
        this.task = deviceCell;
    }

    @Override
    public void onResult(boolean ok) {
        this.host.replaceDevice(this.target, this.task, ok);
    }
}
