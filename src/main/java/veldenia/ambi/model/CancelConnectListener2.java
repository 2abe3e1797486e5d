/*
 * Dialog button handler that ends a pending network connect as unsuccessful for the stored result
 * listener.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class CancelConnectListener2 implements DialogInterface.OnClickListener {
    final ResultListener gateway;
    final Network2 network;

    CancelConnectListener2(Network2 network, ResultListener resultListener) {
        this.network = network;
        this.gateway = resultListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The pressed button index is ignored, so any click reports false.
        this.network.finishConnect(this.gateway, false);
    }
}
