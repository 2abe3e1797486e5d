/*
 * Handles a dialog button: whichever button is pressed, it asks the stored network to connect or
 * resolve, passing the stored result listener.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class DisconnectClickListener implements DialogInterface.OnClickListener {

    final Network2 site;
    final ResultListener gateway;

    DisconnectClickListener(Network2 site, ResultListener gateway) {
        this.site = site;
        this.gateway = gateway;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        site.connectOrResolve(gateway);
    }
}
