/*
 * Bridges a DaliRequest completion to a DaliResultCallback, passing request.isOk() as the result
 * and the driver as data; a null callback ignores completion.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;

/**
 * Handles connection status for devices.
 */
class DeviceCallback implements DaliRequest.RequestCallback {

    final OtiDriver device;
    final DaliDevice.DaliResultCallback callback;

    DeviceCallback(OtiDriver device,
                   DaliDevice.DaliResultCallback cb) {
        this.device = device;
        this.callback = cb;
    }

    @Override
    public void onComplete(DaliRequest request) {
        if (this.callback != null) {
            this.callback.onResult(request.isOk(), device);
        }
    }
}
