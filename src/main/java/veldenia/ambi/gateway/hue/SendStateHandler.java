/*
 * Logs the gateway, status and body when a light state PUT returns anything other than 200.
 * Successful replies are ignored and nothing is retried.
 */
package veldenia.ambi.gateway.hue;

import veldenia.ambi.gateway.cloud.ResponseListener;
import veldenia.ambi.util.CasaLog;

/**
 * Handler for PUT state update request to a light.
 */
class SendStateHandler implements ResponseListener {
    final HueGateway gateway;

    SendStateHandler(HueGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void onResponse(int i, Object o) {
        if (i != 200) {
            CasaLog.info(gateway + " sendState status=" + i + " data=" + o);
        }
    }
}
