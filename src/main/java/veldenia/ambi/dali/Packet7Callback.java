/*
 * Response handler that passes each response to UnitInfoReader.parseLampStats with offset 7.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;

class Packet7Callback implements DaliRequest.ResponseHandler {
    final UnitInfoReader device;

    Packet7Callback(UnitInfoReader driver) {
        device = driver;
    }

    @Override
    public void onResponse(byte[] hex) {
        device.parseLampStats(hex, 7);
    }
}
