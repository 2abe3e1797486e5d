/*
 * Reacts to a connection state change. The connect finishes successfully only when the link is up,
 * the network is loaded and it grants access to the stored role. In every other case the password
 * dialog is shown.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class ConnectCallback implements StateListener {
    final ResultListener gateway;
    final boolean reconnect;
    final Network2 network;
    final int myWork;
    final AccessRole unit;

    ConnectCallback(Network2 network, AccessRole accessRole, ResultListener resultListener, int i, boolean reconnect) {
        this.network = network;
        this.unit = accessRole;
        this.gateway = resultListener;
        this.myWork = i;
        this.reconnect = reconnect;
    }

    @Override // veldenia.ambi.model.StateListener
    public void onStateChanged(boolean connected) {
        if (connected && this.network.getStatus2() == NetworkStatus.NetworkStatusLoaded) {
            if (this.network.hasAccess(this.unit)) {
                this.network.finishConnect(this.gateway, true);
            } else {
                // myWork and reconnect are only passed on to the dialog, together with the same
                // role and listener.
                this.network.showPasswordDialog(true, this.unit, this.myWork, this.gateway, this.reconnect);
            }
        } else {
            this.network.showPasswordDialog(true, this.unit, this.myWork, this.gateway, this.reconnect);
        }
    }
}
