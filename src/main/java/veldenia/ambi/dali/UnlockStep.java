/*
 * Runs after each energy read. With unlockAttempts at 0 or the device unlocked, it queues the LED1
 * and LED6 reads; otherwise it clears status, queues the unlock sequence and then UnlockVerifier.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.util.CasaLog;

class UnlockStep implements DaliRequest.RequestCallback {
    final PhilipsSrDevice device;
    final DaliRequest connection;

    UnlockStep(PhilipsSrDevice dev, DaliRequest con) {
        device = dev;
        connection = con;
    }

    @Override
    public void onComplete(DaliRequest con) {
        CasaLog.info("Needs unlocking? " + device.unlockAttempts);

        // Works on the request captured in startUnlock rather than the one passed in.
        connection.initBuffers();
        if ((device.unlockAttempts == 0) || (device.unlocked)) {
            PhilipsSrDevice.queueLed1Read(device, connection);
            device.readLed6(connection);
            return;
        }

        connection.clearStatus();
        device.sendUnlock(connection);

        connection.queueCompletion(new UnlockVerifier(this));
    }
}
