/*
 * Handles an energy response. It reads a 6-byte total-energy counter at offset 1 and a 4-byte
 * power value at offset 8, scales them by decimal exponents from bytes 0 and 7, stores them in the
 * supplied DeviceProperties and forwards each valid value through the driver's notifyListener.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.util.UiUtils;

class EnergyNotifyCallback implements DaliRequest.ResponseHandler {
    final UnitInfoReader device;
    final DeviceProperties model;

    EnergyNotifyCallback(UnitInfoReader driver, DeviceProperties props) {
        device = driver;
        model = props;
    }

    @Override
    public void onResponse(byte[] hex) {
        long totalEnergy = UiUtils.readUnsigned(hex, 1, 6);
        long powerConsumption = UiUtils.readUnsigned(hex, 8, 4);

        // hex[0] is a signed byte, so the total-energy exponent can be negative. The power
        // exponent gets +3, so hex[7]=0 multiplies by 1000.
        double aChange = Math.pow(10, hex[0]);
        double pChange = Math.pow(10, hex[7] + 3);

        // Each value is stored and reported only when it is below its absence marker, so one field
        // can update without the other.
        if (totalEnergy < 281474976710654L) {
            DeviceProperties.OpticalIndices disp3 = model.accessControl;
            disp3.energyTotal = ((int) (totalEnergy * aChange));

            device.notifyListener("energy_total", disp3.energyTotal);
        }
        if (powerConsumption < 4294967294L) {
            DeviceProperties.OpticalIndices disp31 = model.accessControl;
            disp31.outputPower = ((int) (powerConsumption * pChange));

            device.notifyListener("output_power", disp31.outputPower);
        }
    }
}
