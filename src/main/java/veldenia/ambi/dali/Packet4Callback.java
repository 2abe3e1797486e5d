/*
 * Response handler that passes each response to UnitInfoReader.parseFailureStats with offset 4.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;

class Packet4Callback implements DaliRequest.ResponseHandler {
    final UnitInfoReader device;

    Packet4Callback(UnitInfoReader driver) {
        device = driver;
    }

    @Override
    public void onResponse(byte[] hex) {
        device.parseFailureStats(hex, 4);
    }
}
