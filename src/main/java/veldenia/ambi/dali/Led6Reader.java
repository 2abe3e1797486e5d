/*
 * Parses the LED6 block queued by PhilipsSrDevice.readLed6, two 2-byte unsigned readings for mains
 * voltage and mains current. It stores them in the fixture properties, reports them, and then
 * resets the request's buffers and status.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class Led6Reader implements DaliRequest.RequestCallback {
    final PhilipsSrDevice device;

    Led6Reader(PhilipsSrDevice driver) {
        device = driver;
    }

    @Override
    public void onComplete(DaliRequest con) {
        byte[] data = con.getRequestData();
        CasaLog.info("LED6 data: " + UiUtils.toHex(data));

        // Fewer than 4 bytes skips both the update and the reset.
        if (data.length < 4)
            return;

        int MainsVoltage  = (int) UiUtils.readUnsigned(data, 0, 2);
        int MainsCurrent  = (int) UiUtils.readUnsigned(data, 2, 2);

        DeviceProperties.ChannelIndices disp = device.device.getDetails().fixtures;
        // The stored voltage is ten times the raw reading (raw 23 stores 230), while the listener
        // below receives the raw value.
        disp.inputVoltage = MainsVoltage * 0xA;
        disp.inputCurrent = MainsCurrent;

        DaliDevice.DaliListener where = device.listener;
        // Zero readings are reported as null, while the stored properties keep the zero.
        if (where != null) {
            where.onPropertyWithType(device.device, "input_voltage", (MainsVoltage > 0) ? MainsVoltage : null, "Mains Voltage");
            where.onPropertyWithType(device.device, "input_current", (MainsCurrent > 0) ? MainsCurrent : null, "Mains Current");
        }

        con.initBuffers();
        con.clearStatus();
    }
}
