package veldenia.ambi.gateway.hue;

import veldenia.ambi.gateway.cloud.ErrorListener;

/**
 * Error handler for a PUT state update request to a light.
 */
class SendStateFailureHandler implements ErrorListener {
    final HueGateway gateway;

    SendStateFailureHandler(HueGateway gateway) {
        this.gateway = gateway;
    }

    /**
     * Update failures are ignored and do not affect failCount or lastError.
     */
    @Override
    public void onError(int status, String data) {

    }
}
