/*
 * When the cloud confirms the change, applies the page's edits to the network, saves the keys if
 * there are any, clears the network identity, sets the chosen network type and closes the page.
 * Any other result does nothing, so the page stays open.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class AclResultCallback implements ResultCallback {
    final NetworkPage page;

    AclResultCallback(NetworkPage networkPage) {
        this.page = networkPage;
    }

    @Override
    public void onResult(Result result, Object object) {
        if (result == Result.ResultOk) {
            this.page.applyToNetwork();
            if (this.page.keys != null) {
                this.page.keys.save();
            }
            this.page.network.clearIdentity();
            this.page.network.setNetworkType(this.page.networkType);
            this.page.close();
        }
    }
}
