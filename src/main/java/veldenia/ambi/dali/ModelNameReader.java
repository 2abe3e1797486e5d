/*
 * Decodes the model-name response as ASCII and caches it in PhilipsSrDevice.modelName, where
 * loadModelName returns it on later reads. It then logs the raw bytes, reports the name as the
 * model property and resets the request buffers.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.nio.charset.StandardCharsets;

class ModelNameReader implements DaliRequest.RequestCallback {
    final PhilipsSrDevice device;

    ModelNameReader(PhilipsSrDevice driver) {
        device = driver;
    }

    @Override
    public void onComplete(DaliRequest con) {
        byte[] data = con.getRequestData();

        String str;
        // An empty response is cached as "-", which is non-null, so loadModelName returns it
        // instead of falling back to the details map.
        if (data.length < 1) {
            str = "-";
        } else {
            str = new String(data, 0, data.length, StandardCharsets.US_ASCII);
        }
        device.modelName = str;

        CasaLog.info("Device name bytes: " + UiUtils.toHex(data) +" = "+ str);
        if (device.listener != null) {
            device.listener.onProperty(device.device, "model", str);
        }
        con.initBuffers();
    }
}
