/*
 * On a positive location-permission result, opens the beacon setup page in the owner's popup and
 * points it at the owner's network. A negative result does nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

// Listener with bound NetworkSetupPage for opening BeaconSetupPage
class BeaconSetupOpener implements ResultListener {

    final NetworkSetupPage owner;

    BeaconSetupOpener(NetworkSetupPage owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean locationPermissionOK) {
        if (locationPermissionOK) {
            BeaconSetupPage bp = (BeaconSetupPage) owner.getCasa().getUi().showPage(
                    "BeaconSetupPage", BeaconSetupPage.class, true, true, owner.getParentPopup(), null, null);
            bp.setTarget(owner.network, null);
        }
    }
}
