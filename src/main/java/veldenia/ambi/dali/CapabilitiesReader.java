/*
 * Completion step for the capabilities query. It takes the first response byte as an unsigned
 * value, stores it in PhilipsSrDevice.capabilities, logs it in hex and reinitialises the request
 * buffers for the next queued step.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.util.CasaLog;

import java.util.Locale;

class CapabilitiesReader implements DaliRequest.RequestCallback {
    final PhilipsSrDevice device;

    CapabilitiesReader(PhilipsSrDevice driver) {
        device = driver;
    }

    @Override
    public void onComplete(DaliRequest con) {
        byte[] data = con.getRequestData();
        int value = 0;

        // An empty response leaves capabilities at 0, which readSrEnergy treats as lacking both
        // low capability bits.
        if (data.length >= 1) {
            value = data[0] & 0xFF;
        }
        device.capabilities = value;

        CasaLog.info("Capabilities byte: " + String.format(Locale.US, "0x%02X", value));

        DaliDevice.DaliListener cb = device.listener;

        con.initBuffers();
    }
}
