/*
 * Runs on the UI thread after being posted by PairingCallback, and acts on the captured pairing
 * outcome through that callback's page.
 */
package veldenia.ambi.pages;

import veldenia.regent.R;

class PairingResultRunnable implements Runnable {
    final PairingCallback owner;
    final boolean success;

    PairingResultRunnable(PairingCallback owner, boolean success) {
        this.owner = owner;
        this.success = success;
    }

    @Override
    public void run() {
        // Success finishes pairing. Failure shows the pairing_failed message.
        if (this.success) {
            this.owner.page.finishPairing();
        } else {
            this.owner.page.showMessage(R.string.pairing_failed);
        }
    }

}
