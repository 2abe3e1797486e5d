/*
 * Passes an unpair state from GatewayEventForwarder to its page when run, and skips it if the page
 * was destroyed before the runnable ran.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.UnpairState;

class PendingCommandRunnable implements Runnable {
    final GatewayEventForwarder owner;
    final UnpairState command;

    PendingCommandRunnable(final GatewayEventForwarder owner, final UnpairState command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public void run() {
        if(!this.owner.page.destroyed) {
            this.owner.page.onUnpairState(this.command);
        }

    }
}
