/*
 * On a true result, opens the pairing page in the setup page's parent popup and gives it the setup
 * page's network, with a null second argument; a false result does nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class PairingLauncher implements ResultListener {

    final NetworkSetupPage owner;

    PairingLauncher(NetworkSetupPage _owner) {
        owner = _owner;
    }

    @Override
    public void onResult(boolean success) {

        if (success) {
            final PairingPage page = (PairingPage) owner.getCasa().getUi().showPage("PairingPage", PairingPage.class, true, true, owner.getParentPopup(), null, null);
            page.setNetwork(owner.network, null);
        }

    }

}
