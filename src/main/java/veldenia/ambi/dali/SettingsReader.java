/*
 * Reads a settings table from a memory bank: a 3-byte minute count into the slot timer, plus two
 * single bytes into the first and second channel indices.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.util.UiUtils;

/**
 * Interpreter for a memory bank settings table
 */
class SettingsReader implements DaliRequest.ResponseHandler {
    final OtiDriver device;

    SettingsReader(OtiDriver device) {
        this.device = device;
    }

    @Override
    public void onResponse(byte[] data) {
        DeviceProperties.ChannelIndices params = device.device.getDetails().fixtures;
        DeviceProperties.SlotIndices timer = device.device.getDetails().slots;
        long dn1t = UiUtils.readUnsigned(data, 0, 3);
        // 0xFFFFFE and above keeps the previous timer; otherwise minutes become seconds, e.g. 5
        // gives 300.
        if (dn1t < 0xFFFFFEL) {
            timer.seconds = (int)dn1t * 60;
        }
        // Bytes 3 and 4 are stored without a check, so each index is always replaced by a value
        // from 0 to 255.
        long lsht1 = UiUtils.readUnsigned(data, 3, 1);
        params.first = (int) lsht1;
        long lsht2 = UiUtils.readUnsigned(data, 4, 1);
        params.second = (int) lsht2;
    }
}
