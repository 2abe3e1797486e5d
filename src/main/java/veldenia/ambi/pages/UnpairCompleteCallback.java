package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Unit;

class UnpairCompleteCallback implements ResultListener {
    UnpairCompleteCallback(NearbyDevicesPage.UnpairTask pairing, Network2 network, Unit device) {
        this.pairing = pairing;
        this.network = network;
        this.device = device;
    }

    @Override
    public void onResult(boolean success) {
        // The UI follow-up is queued for any result. Model cleanup only happens on success, and
        // the unit is removed only when both network and device are set. A lamp that was the
        // network's Bluetooth gateway stops being it; the next lamp of the network becomes it.
        pairing.owner.getCasa().runOnUiThread(new UnpairRunnable(this, success));
        if (success) {
            if (network != null && device != null) {
                network.removeUnit(device);
            }
            if (network != null && network.getGatewayManager().getBluetoothGateway() != null && network.getGatewayManager().getBluetoothGateway().getDevice() == pairing.device) {
                network.getGatewayManager().setBluetoothGateway(null);
            }
            pairing.owner.getCasa().getDomain().removeIgnoredUnit(pairing.device);
        }
    }

    final NearbyDevicesPage.UnpairTask pairing;
    final Network2 network;
    final Unit device;
}
