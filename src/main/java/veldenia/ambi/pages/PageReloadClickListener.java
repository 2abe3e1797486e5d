/*
 * Starts unpairing the page's unit when the dialog button is pressed. Without a device for the
 * unit or without a connector, it shows the unpair failure at once. Otherwise it sends a command
 * whose UnpairCallback reports back.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

import veldenia.ambi.connection.GatewayInfo;

class PageReloadClickListener implements DialogInterface.OnClickListener {

    final UnitPage page;

    PageReloadClickListener(UnitPage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GatewayInfo gateway = page.unit.getDevice();
        if (gateway == null || page.connector == null)
            page.showUnpairFailed();
        else
            page.connector.sendCommand(gateway, new UnpairCallback(this));
    }
}
