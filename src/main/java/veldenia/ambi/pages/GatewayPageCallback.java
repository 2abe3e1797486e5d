/*
 * On a true result, opens GatewayPage in the network setup page's parent popup and hands it that
 * page's network; a false result does nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class GatewayPageCallback implements ResultListener {
    final NetworkSetupPage page;

    GatewayPageCallback(NetworkSetupPage networkSetupPage) {
        this.page = networkSetupPage;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            NetworkSetupPage networkSetupPage = this.page;
            ((GatewayPage) networkSetupPage.getCasa().getUi().showPage("GatewayPage", GatewayPage.class, true, true, networkSetupPage.getParentPopup(), null, null)).setNetwork(this.page.network);
        }
    }
}
