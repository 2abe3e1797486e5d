/*
 * Dialog button handler that holds a gateway and its device cell. On any button press it passes
 * both to the owning nearby-devices page's adminUnpair, without checking which button was pressed.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

import veldenia.ambi.connection.GatewayInfo;

class DialogConfirmListener implements DialogInterface.OnClickListener {

    final GatewayInfo item;
    final DeviceCell callback;
    final NearbyDevicesPage owner;

    DialogConfirmListener(NearbyDevicesPage owner, GatewayInfo item, DeviceCell callback) {
        this.owner = owner;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.adminUnpair(item, callback);
    }
}
