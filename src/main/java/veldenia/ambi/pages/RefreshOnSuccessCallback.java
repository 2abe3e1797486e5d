/*
 * Starts the upgrade page once a connection attempt reports success; a failed attempt does nothing
 * here.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.ConnectionAction;

/**
 * Connection action that starts the page once connected.
 */
class RefreshOnSuccessCallback implements ConnectionAction {
    final NetworkUpgradePage fragment;

    RefreshOnSuccessCallback(NetworkUpgradePage fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute(boolean connected) {
        if (connected) {
            this.fragment.start();
        }
    }
}
