/*
 * Resets the page's pairing UI after a successful result; a failed result leaves the page
 * unchanged.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class RefreshOnSuccessCallback2 implements ResultListener
{

    final HueGatewayPage page;

    RefreshOnSuccessCallback2(HueGatewayPage hueGatewayPage)
    {
        super();
        this.page = hueGatewayPage;
    }

    @Override
    public void onResult(boolean success)
    {
        if (success) page.resetPairingUi();
    }

}
