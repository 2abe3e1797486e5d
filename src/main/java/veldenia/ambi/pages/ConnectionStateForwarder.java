package veldenia.ambi.pages;

import veldenia.ambi.model.StateListener;

/**
 * Hands the domain's connection result to the upgrade page on the UI thread.
 */
class ConnectionStateForwarder implements StateListener {
    final NetworkUpgradePage page;

    ConnectionStateForwarder(NetworkUpgradePage page) {
        this.page = page;
    }

    @Override
    public void onStateChanged(boolean connected) {
        page.getCasa().runOnUiThread(new ConnectionRetryRunnable(this, connected));
    }
}
