/*
 * Acts only on a successful result, doing nothing on failure. It first unpairs the network's
 * current Hue gateway, if there is one, and then binds the supplied gateway to the row's holder,
 * so the network's old gateway is released before the row shows the new one.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.hue.HueGateway;
import veldenia.ambi.model.Network2;

class HueConnectCallback implements ResultListener {

    final NearbyDevicesPage outer;
    final Network2 network;
    final LampViewHolder holder;
    final HueGateway gateway;

    HueConnectCallback(NearbyDevicesPage outer, Network2 network, LampViewHolder holder, HueGateway gateway) {
        this.outer = outer;
        this.network = network;
        this.holder = holder;
        this.gateway = gateway;
    }

    @Override
    public void onResult(boolean success) {
        if(success) {
            HueGateway current = this.network.getGatewayManager().getHueGateway();
            if(current != null) {
                current.unpair();
            }

            this.holder.bind(this.gateway);
        }

    }

}
