package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.connection.GatewayInfo;

/**
 * Asks to confirm an administrative unpair of the selected row's device. Does nothing when no row
 * is selected or the row has no device.
 */
class GatewayRowClickListener implements View.OnClickListener {

    final NearbyDevicesPage owner;

    GatewayRowClickListener(NearbyDevicesPage _owner) {
        owner = _owner;
    }

    @Override
    public void onClick(View v) {

        final DeviceCell cell = owner.selectedRow;
        final GatewayInfo info = (cell != null) ? cell.getDevice() : null;

        if (info != null) {
            owner.confirmAdminUnpair(info, cell);
        }

    }

}
