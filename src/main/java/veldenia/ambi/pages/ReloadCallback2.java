/*
 * Closes the network page when a state change reports true; a false report leaves it open.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.StateListener;

class ReloadCallback2 implements StateListener {

    final NetworkPage page;

    ReloadCallback2(NetworkPage page) {
        this.page = page;
    }

    @Override
    public void onStateChanged(boolean changed) {
        if(changed) {
            this.page.close();
        }

    }
}
