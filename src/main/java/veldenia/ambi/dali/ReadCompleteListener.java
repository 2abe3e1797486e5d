/*
 * Final step of a PhilipsSrDevice read, which passes the request's isOk result and the driver to
 * the result callback when one is set.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;

class ReadCompleteListener implements DaliRequest.RequestCallback {
    final PhilipsSrDevice device;
    final DaliDevice.DaliResultCallback callback;

    ReadCompleteListener(PhilipsSrDevice dev, DaliDevice.DaliResultCallback cb) {
        device = dev;
        callback = cb;
    }

    @Override
    public void onComplete(DaliRequest con) {
        DaliDevice.DaliResultCallback cb = callback;
        if (cb != null) {
            cb.onResult(con.isOk(), device);
        }
        // The reset runs whether or not a callback exists.
        con.reset();
    }
}
