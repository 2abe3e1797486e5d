/*
 * Detaches the device held by the sensor-selection callback once the operation reports success. On
 * failure the device stays attached.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class RefreshCallback2 implements ResultListener {
    final SensorSelectionCallback page;

    RefreshCallback2(SensorSelectionCallback callback) {
        this.page = callback;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            this.page.device.detach();
        }

    }
}
