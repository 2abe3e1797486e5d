/*
 * Continues a network update after a connection attempt: on success it starts the update,
 * otherwise it reports failure to the updater.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.ConnectionAction;

class ShowHideCallback implements ConnectionAction {
    ShowHideCallback(NetworkUpdater owner) {
        this.owner = owner;
    }
    @Override
    public void execute(boolean success) {
        if (success) {
            owner.startUpdate();
        } else {
            this.owner.onFailed();
        }
    }
    final NetworkUpdater owner;
}
