/*
 * On a true result, opens the extended upgrade page in the setup page's parent popup and passes it
 * the setup page's network; a false result does nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class UpgradeLauncher implements ResultListener {

    final NetworkSetupPage owner;

    UpgradeLauncher(NetworkSetupPage _owner) {
        owner = _owner;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            final ExtendedUpgradePage page = (ExtendedUpgradePage)owner.getCasa().getUi().showPage("ExtendedUpgradePage", ExtendedUpgradePage.class, true, true, owner.getParentPopup(), null, null);
            page.setNetwork(owner.network);
        }
    }

}
