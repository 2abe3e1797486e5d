/*
 * Completion step queued by PhilipsSrDevice.start after the capabilities read, which begins the
 * energy-read and unlock chain through startUnlock.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;

class StartListener implements DaliRequest.RequestCallback {
    final PhilipsSrDevice device;

    StartListener(PhilipsSrDevice driver0) {
        device = driver0;
    }

    @Override
    public void onComplete(DaliRequest con) {
        device.startUnlock(con);
    }
}
