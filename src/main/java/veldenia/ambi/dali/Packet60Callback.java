/*
 * Response handler that passes each response to UnitInfoReader.parseManufactureDate with offset
 * 60.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;

class Packet60Callback implements DaliRequest.ResponseHandler {
    final UnitInfoReader device;

    Packet60Callback(UnitInfoReader driver) {
        device = driver;
    }

    @Override
    public void onResponse(byte[] hex) {
        device.parseManufactureDate(hex, 60);
    }
}
