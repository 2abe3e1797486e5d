package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

/**
 * Listener that sends command 60 to the nearest device again when the result is negative.
 */
class RetryOnDisconnect implements ResultListener {
    final PairingPage owner;

    RetryOnDisconnect(PairingPage owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean connected) {
        // Only a failed result with a known nearest device sends command 60 again, with no listener.
        if (!connected && this.owner.nearest != null) {
            this.owner.connector.sendIntCommand(this.owner.nearest, 60, null);
        }
    }
}
