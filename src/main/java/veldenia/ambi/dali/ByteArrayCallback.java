/*
 * Completion callback that hands the byte array captured at construction to
 * UnitInfoReader.parseManufactureDate at offset 0 once the request finishes.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;

class ByteArrayCallback implements DaliRequest.RequestCallback {
    final UnitInfoReader device;
    final byte[] data;

    ByteArrayCallback(UnitInfoReader driver, byte[] hex) {
        device = driver;
        data = hex;
    }

    @Override
    public void onComplete(DaliRequest con) {
        device.parseManufactureDate(data, 0);
    }
}
