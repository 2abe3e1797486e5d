/*
 * Runs after the unlock writes. If the request is ok and unlockAttempts is below 2, it reruns
 * startUnlock. A second failed read raises the count to 2, so the next verifier stops the loop
 * without queuing the LED reads.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.util.CasaLog;

class UnlockVerifier implements DaliRequest.RequestCallback {
    final UnlockStep unlock;

    UnlockVerifier(UnlockStep route) {
        unlock = route;
    }

    @Override
    public void onComplete(DaliRequest con) {
        CasaLog.info("MB68 should be unlocked now");
        con.initBuffers();

        if ((con.isOk()) && (unlock.device.unlockAttempts < 2)) {
            unlock.device.startUnlock(unlock.connection);
        }
    }
}
