/*
 * Calls applyToNetwork on the network page for every result, whether it succeeded or failed.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class GatewayResultListener implements ResultListener {
    final NetworkPage page;

    GatewayResultListener(NetworkPage networkPage) {
        this.page = networkPage;
    }

    @Override
    public void onResult(boolean success) {
        this.page.applyToNetwork();
    }
}
