package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class ConnectCallback implements ResultListener {
    final SensorListPage page;

    ConnectCallback(SensorListPage page) {
        this.page = page;
    }

    @Override // veldenia.ambi.gateway.bluetooth.ResultListener
    public void onResult(boolean result) {
        // On success, devices without an NFC adapter add the sensor by scanning its code.
        // Otherwise the NFC page opens for the same network. Failure does nothing.
        if (result) {
            if (this.page.getCasa().getNfcAdapter() == null) {
                this.page.getCasa().getUi().startBarcodeScan(new StringCallback(this.page));
                return;
            }
            UI ui = this.page.getCasa().getUi();
            SensorListPage sensorListPage = this.page;
            ui.showNfcPage(sensorListPage.network, null, sensorListPage.getParentPopup(), true);
        }
    }
}
