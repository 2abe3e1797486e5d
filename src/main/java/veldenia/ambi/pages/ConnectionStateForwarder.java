package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

/**
 * Hands the domain's connection result to the upgrade page on the UI thread.
 */
class ConnectionStateForwarder implements ResultListener {
    final NetworkUpgradePage page;

    ConnectionStateForwarder(NetworkUpgradePage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean connected) {
        page.getCasa().runOnUiThread(new ConnectionRetryRunnable(this, connected));
    }
}
