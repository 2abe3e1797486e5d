/*
 * Parses the SR energy-counter block, which holds two 6-byte counters, a 4-byte power value and
 * three one-byte decimal exponents. It scales them into the device's accessControl properties and
 * reports them to the listener. It also keeps unlockAttempts up to date from the request status,
 * and UnlockStep reads that count next to decide whether to send the unlock sequence.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class EnergyCountersReader implements DaliRequest.RequestCallback {
    final PhilipsSrDevice device;

    EnergyCountersReader(PhilipsSrDevice driver) {
        device = driver;
    }

    @Override
    public void onComplete(DaliRequest con) {
        byte[] data = con.getRequestData();
        CasaLog.info("EnergyCounters data: " + UiUtils.toHex(data));

        // A block shorter than 19 bytes is dropped, which also skips the unlock-attempt
        // bookkeeping and initBuffers.
        if (data.length < 19)
            return;

        // A no-response status bit increments unlockAttempts, and an answered read resets it to 0.
        // UnlockStep unlocks only when the count is non-zero, and UnlockVerifier retries only
        // while it is below 2.
        if ((con.getStatus() & DaliRequest.DaliRequestStatus.DALI_RequestStatus_NoResponse.getCode()) != 0) {
            device.unlockAttempts++;
        } else {
            device.unlockAttempts = 0;
        }

        // Layout: bytes 0-5 total energy, 6-11 resettable energy, 12 the power exponent, 13-16
        // power, 17 the total-energy exponent and 18 the resettable exponent.
        long totalEnergy      = UiUtils.readUnsigned(data,  0, 6);
        long resettableEnergy = UiUtils.readUnsigned(data,  6, 6);
        long powerConsumption = UiUtils.readUnsigned(data, 13, 4);

        // Values at or above 2^48-2 (counters) or 2^32-2 (power) are treated as absent and zeroed.
        if (totalEnergy      >= 281474976710654L) totalEnergy = 0;
        if (resettableEnergy >= 281474976710654L) resettableEnergy = 0;
        if (powerConsumption >= 4294967294L)      powerConsumption = 0;

        // Scale factors are stored as decimal exponents
        int pChange = (int) Math.pow(10, UiUtils.readUnsigned(data,  12, 1) + 3);
        // Each multiplier is 10^(byte+3), so an exponent byte of 0 gives 1000 and a byte of 1
        // gives 10000.
        int aChange = (int) Math.pow(10, UiUtils.readUnsigned(data,  17, 1) + 3);
        int tChange = (int) Math.pow(10, UiUtils.readUnsigned(data,  18, 1) + 3);
        DeviceProperties.OpticalIndices disp3 = device.device.getDetails().accessControl;

        // Only total energy is divided by 1000 after scaling. For example, a totalEnergy of 5 with
        // exponent byte 0 gives 5*1000/1000 = 5, while a resettable value of 5 with byte 0 stores
        // 5000.
        disp3.energyTotal = (int) ((aChange * totalEnergy) / 1000L);
        disp3.energyResettable = (int) (tChange * resettableEnergy);
        disp3.outputPower = (int) (pChange * powerConsumption);

        DaliDevice.DaliListener where = device.listener;
        // Zero total energy or power is reported as null, but the resettable counter is reported
        // as its number even when zero.
        if (where != null) {
            where.onProperty(device.device, "energy_total", (totalEnergy > 0) ? disp3.energyTotal : null);
            where.onProperty(device.device, "energy_resettable", disp3.energyResettable);
            where.onProperty(device.device, "output_power", (powerConsumption > 0) ? disp3.outputPower : null);
        }

        con.initBuffers();
    }
}
