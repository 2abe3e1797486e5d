/*
 * Passes the held Network2 to the page's addNetworkToSite only when the new state is active; an
 * inactive state does nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Network2;
import veldenia.ambi.model.StateListener;

class ConfirmCallback implements StateListener {

    final UnitGridPage owner;
    final Network2 hub;

    ConfirmCallback(UnitGridPage owner, Network2 hub) {
        this.owner = owner;
        this.hub = hub;
    }

    @Override
    public void onStateChanged(boolean active) {
        if (active) {
            owner.addNetworkToSite(hub);
        }
    }

}
