/*
 * Turns a 3-byte fade-rate field from a memory bank response into milliseconds stored as the
 * device's access-control level.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.util.UiUtils;

/**
 * Interpreter for a memory bank fade rate field
 */
class DimmingReader implements DaliRequest.ResponseHandler {
    final OtiDriver device;

    DimmingReader(OtiDriver device) {
        this.device = device;
    }

    @Override
    public void onResponse(byte[] data) {
        DeviceProperties.OpticalIndices params = device.device.getDetails().accessControl;
        long fadeRate = UiUtils.readUnsigned(data, 0, 3);
        // Values 0xFFFFFE and 0xFFFFFF leave level unchanged; otherwise 96 sixty-fourths becomes
        // 96 * 1000 / 64 = 1500 ms.
        if (fadeRate < 0xFFFFFEL) {
            // units: 1/64 * 1sec
            params.level = (int)(fadeRate * 1000. / 64.);
        }
    }
}
