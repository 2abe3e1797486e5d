/*
 * Dialog button handler that asks the network to remove the gateway identified by the stored
 * result listener.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class RemoveGatewayListener implements DialogInterface.OnClickListener {
    final ResultListener gateway;
    final Network2 network;

    RemoveGatewayListener(Network2 network, ResultListener resultListener) {
        this.network = network;
        this.gateway = resultListener;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // Any button triggers removal, because the index is not checked.
        this.network.removeGateway(this.gateway);
    }
}
