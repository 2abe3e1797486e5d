/*
 * Reports whether gear answered a no-address query and then drops the current device's data. A
 * status equal to the Ok or FramingError code sets "noaddr_gear" to "yes"; any other status
 * reports null. The device's details are then erased and its pending operations cancelled,
 * whatever the status.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.gateway.bluetooth.DaliRequest.DaliRequestStatus;

class NoAddressCallback implements DaliRequest.RequestCallback
{
    final DaliProcessor owner;

    NoAddressCallback(DaliProcessor owner)
    {
        this.owner = owner;
    }

    @Override
    public void onComplete(DaliRequest q)
    {
        int status = q.getStatus();

        int gearNoAddr = DaliRequestStatus.DALI_RequestStatus_Ok.getCode();
        int framingError = DaliRequestStatus.DALI_RequestStatus_FramingError.getCode();

        final boolean noAddr = status == gearNoAddr || status == framingError;
        final String noAddrValue = noAddr ? "yes" : null;

        if (owner.listener != null)
        {
            owner.listener.onProperty(owner.unit, "noaddr_gear", noAddrValue);
        }
        owner.unit.eraseDetails();
        owner.unit.cancelOps();
    }
}
