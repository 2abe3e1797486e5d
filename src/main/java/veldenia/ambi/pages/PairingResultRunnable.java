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
        // Success finishes pairing. Failure passes the pairing_failed string to access$600.
        if (this.success) {
            this.owner.page.finishPairing();
        } else {
            PairingPage.access$600(this.owner.page, R.string.pairing_failed);
        }
    }

}
