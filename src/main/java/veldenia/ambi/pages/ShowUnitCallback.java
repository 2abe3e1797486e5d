/*
 * When ready, binds the switch list page's device list if the activity has no NFC adapter;
 * otherwise it opens the NFC page for the page's network in its parent popup.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class ShowUnitCallback implements ResultListener {
    final SwitchListPage owner;

    ShowUnitCallback(SwitchListPage _owner) {
        owner = _owner;
    }

    @Override
    public void onResult(boolean ready) {

        if (!ready) return;

        if ( owner.getCasa().getNfcAdapter() == null) {
            owner.bindDeviceList();
        } else {
            owner.getCasa().getUi().showNfcPage(owner.network, null, owner.getParentPopup(), false);
        }

    }
}
