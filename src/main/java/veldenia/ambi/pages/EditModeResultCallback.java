/*
 * Ignores the result flag. An online unit whose device is busy gets the unpair-and-remove
 * confirmation; any other unit starts a Bluetooth connection.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class EditModeResultCallback implements ResultListener {
    final UnitView gridView;

    EditModeResultCallback(UnitView unitView) {
        this.gridView = unitView;
    }

    @Override
    public void onResult(boolean ok) {
        if (this.gridView.m_unit.isOnline() && this.gridView.m_unit.getDevice().isBusy()) {
            this.gridView.confirmUnpairAndRemove();
        } else {
            this.gridView.connectBluetooth();
        }
    }
}
