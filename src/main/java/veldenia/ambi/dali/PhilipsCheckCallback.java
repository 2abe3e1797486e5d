/*
 * Final completion of the vendor probe: an Ok status marks the unit as a Philips SR driver,
 * reports ODM and device_type, and extends the membank queue.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.util.CasaLog;

/**
 * Callback to check for Philips SR devices.
 */
class PhilipsCheckCallback implements DaliRequest.RequestCallback {
    final DaliProcessor owner;

    PhilipsCheckCallback(DaliProcessor owner) {
        this.owner = owner;
    }

    @Override
    public void onComplete(DaliRequest request) {
        if (request.getStatus() == DaliRequest.DaliRequestStatus.DALI_RequestStatus_Ok.getCode()) {
            if (owner.listener != null) {
                owner.listener.onProperty(owner.unit, "ODM", "Philips");
                owner.listener.onProperty(owner.unit, "device_type", "Philips SR");
            }
            // Appending the default registers makes Op_Read_MB read them at this address after the
            // banks already queued.
            owner.mbQueue.addAll(PhilipsSrDevice.getDefaultRegisters());
            request.complete();
        } else {
            CasaLog.info("Not a Philips SR driver");
        }
    }
}
