/*
 * Handles the result of a Bluetooth operation for the device-found page. On success it stops the
 * page's refresh, rebuilds the pending list from the found gateways that report CompatibilityOK
 * for the given network, and posts a RefreshTask to the UI thread.
 */
package veldenia.ambi.pages;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.gateway.bluetooth.CompatibilityStatus;
import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Network2;

class BluetoothScanCallback implements ResultListener {
    final DeviceFoundPage owner;
    final Network2 network;

    BluetoothScanCallback(DeviceFoundPage owner, Network2 network) {
        this.owner = owner;
        this.network = network;
    }

    @Override
    public void onResult(boolean success) {
        // A failed result changes nothing, so the page keeps its previous pending list, target
        // network and index.
        if (success) {
            owner.stopRefresh();
            owner.pendingDevices.clear();
            owner.targetNetwork = network;
            owner.foundIndex = 0;
            for (GatewayInfo gatewayInfo : owner.foundDevices) {
                if (gatewayInfo.checkCompatibility(owner.targetNetwork) == CompatibilityStatus.CompatibilityOK) {
                    owner.pendingDevices.add(gatewayInfo);
                }
            }
            owner.getActivity().runOnUiThread(new RefreshTask(this));
        }
    }
}
