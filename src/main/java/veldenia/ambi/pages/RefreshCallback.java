/*
 * Calls unpair on the owning UnitPage only when the listener reports true; a false result is
 * ignored.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class RefreshCallback implements ResultListener {
    final UnitPage page;

    RefreshCallback(UnitPage unitPage) {
        this.page = unitPage;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            this.page.unpair();
        }
    }
}
