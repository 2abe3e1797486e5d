/*
 * Receives unpair state updates and, unless the owning UnpairPage is already destroyed, posts each
 * state to the UI thread inside a PendingCommandRunnable that also holds this forwarder.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.UnpairListener;
import veldenia.ambi.gateway.bluetooth.UnpairState;

class GatewayEventForwarder implements UnpairListener {
    
    final UnpairPage page;
    
    GatewayEventForwarder(UnpairPage page) {
        this.page = page;
    }
    
    @Override
    public void onUnpairState(UnpairState state) {
        if (page.destroyed) {
            return;
        }
        page.getCasa().runOnUiThread(new PendingCommandRunnable(this, state));
    }
}
