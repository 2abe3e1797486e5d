/*
 * Moves a pairing result onto the UI thread by wrapping it in a PairingResultRunnable, which
 * either finishes pairing or shows a failure message.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class PairingCallback implements ResultListener {
    final PairingPage page;

    PairingCallback(PairingPage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean ok) {
        this.page.getCasa().runOnUiThread(new PairingResultRunnable(this, ok));
    }

}
