package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

/**
 * Listener that reconnects to the nearest device when the result is negative.
 */
class RetryOnDisconnect implements ResultListener {
    final PairingPage owner;

    RetryOnDisconnect(PairingPage owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean connected) {
        // Only a failed result with a known nearest device reconnects, passing 60 and no listener.
        if (!connected && this.owner.nearest != null) {
            this.owner.connector.connect(this.owner.nearest, 60, null);
        }
    }
}
