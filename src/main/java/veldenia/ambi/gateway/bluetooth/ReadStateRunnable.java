/*
 * Hands a captured byte array to the request's device through receiveData when the runnable is
 * executed. An IOException is logged and not rethrown, so the thread running it carries on.
 */
package veldenia.ambi.gateway.bluetooth;

import java.io.IOException;

import veldenia.ambi.util.CasaLog;

class ReadStateRunnable implements Runnable {
    final EnableStateNotifyOperation owner;
    final DeviceAction request;
    final byte[] data;

    ReadStateRunnable(EnableStateNotifyOperation owner, DeviceAction request, byte[] data) {
        this.owner = owner;
        this.request = request;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            request.device.receiveData(data);
        } catch (IOException e) {
            CasaLog.error("readInomingState failed " + e, e);
        }
    }
}
