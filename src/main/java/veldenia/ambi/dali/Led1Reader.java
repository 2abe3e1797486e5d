/*
 * Parses the LED1 block queued by PhilipsSrDevice.readLed1, which holds a 2-byte system start
 * count followed by 4-byte system on-time and lamp-time counters. It stores them in the fixture
 * and slot properties, reports them to the listener, and then resets the request's buffers and
 * status.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class Led1Reader implements DaliRequest.RequestCallback {
    final PhilipsSrDevice device;

    Led1Reader(PhilipsSrDevice driver) {
        device = driver;
    }

    @Override
    public void onComplete(DaliRequest con) {
        byte[] data = con.getRequestData();
        CasaLog.info("LED1 data: " + UiUtils.toHex(data));

        // A block shorter than 10 bytes is ignored, leaving properties, buffers and status
        // untouched.
        if (data.length < 10) {
            return;
        }

        // Offsets: bytes 0-1 are the start count, bytes 2-5 the on-time and bytes 6-9 the lamp
        // time.
        int SystemStartsCount = (int) UiUtils.readUnsigned(data,  0, 2);
        int SystemOnTime      = (int) UiUtils.readUnsigned(data,  2, 4);
        int LampTime          = (int) UiUtils.readUnsigned(data,  6, 4);

        DeviceProperties.ChannelIndices disp = device.device.getDetails().fixtures;
        DeviceProperties.SlotIndices disp2 = device.device.getDetails().slots;

        disp.systemStarts = SystemStartsCount;
        disp.operatingTime = SystemOnTime;
        disp2.lampTime     = LampTime;

        DaliDevice.DaliListener where = device.listener;
        if (where != null) {
            where.onProperty(device.device, "system_starts", SystemStartsCount);
            where.onPropertyWithType(device.device, "operating_time", SystemOnTime, "System On Time");
            where.onProperty(device.device, "lamp_time", LampTime);
        }

        // Both buffers and status are reset, so later steps on the same request begin from a
        // cleared state.
        con.initBuffers();
        con.clearStatus();
    }
}
