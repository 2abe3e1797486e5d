/*
 * Opens the security and performance page for the owner page's network when the result is true,
 * inside the owner's parent popup; a false result does nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class SecurityCallback implements ResultListener {
    final NetworkSetupPage owner;

    SecurityCallback(NetworkSetupPage owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            ((SecurityAndPerformancePage) this.owner.getCasa().getUi().showPage("SecurityAndPerformancePage", SecurityAndPerformancePage.class, true, true, this.owner.getParentPopup(), null, null)).setNetwork(this.owner.network);
        }
    }
}
