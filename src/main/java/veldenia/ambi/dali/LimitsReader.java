/*
 * Reads two 4-byte unsigned limits, min at offset 0 and max at offset 4, into the device's
 * access-control indices.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.util.UiUtils;

/**
 * Reads min/max values from a memory bank response.
 */
class LimitsReader implements DaliRequest.ResponseHandler {
    final OtiDriver device;

    LimitsReader(OtiDriver device) {
        this.device = device;
    }

    @Override
    public void onResponse(byte[] data) {
        DeviceProperties.OpticalIndices params = device.device.getDetails().accessControl;
        long pmin = UiUtils.readUnsigned(data, 0, 4);
        long pmax = UiUtils.readUnsigned(data, 4, 4);
        // Each limit is stored on its own test; 0xFFFFFFFE or above keeps the old value, so a
        // response may set only one of them.
        if (pmin < 0xFFFFFFFEL) {
            params.min = (int) pmin;
        }
        if (pmax < 0xFFFFFFFEL) {
            params.max = (int) pmax;
        }
    }
}
