/*
 * Handles each status query in DaliProcessor's address scan. When the NoResponse bits are set and
 * the address has reached retryCount, the previous address becomes lastAddress, the listener is
 * told and memory-bank reading starts. Otherwise the status is reported and the scan advances
 * until maxAddress.
 */
package veldenia.ambi.dali;

import veldenia.ambi.dali.DaliProcessor.DaliState;
import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.gateway.bluetooth.DaliRequest.DaliRequestStatus;

class ReadStatusCallback implements DaliRequest.RequestCallback
{
    final DaliProcessor owner;

    ReadStatusCallback(DaliProcessor owner)
    {
        this.owner = owner;
    }

    @Override
    public void onComplete(DaliRequest q)
    {
        int status = q.getStatus();
        int noResponse = DaliRequestStatus.DALI_RequestStatus_NoResponse.getCode();
        // No response at an address below retryCount takes the else branch, so the scan keeps
        // going past early gaps. For example, with retryCount 2, silence at address 5 sets
        // lastAddress 4.
        if ((status & noResponse) != 0 && owner.address >= owner.retryCount)
        {
            // no response: the previous address is taken as the last one
            owner.lastAddress = owner.address - 1;

            if (owner.listener != null)
            {
                owner.listener.onChanged(owner.unit);
            }
            owner.beginReadMbs(owner.startAddress);
        }
        else
        {
            Object value = null;

            owner.lastAddress = owner.address;

            final int okStatus = DaliRequestStatus.DALI_RequestStatus_Ok.getCode();

            // Only an exact Ok status reports the response bytes. Other statuses report "n/a" when
            // the owner is ready, and null otherwise.
            if (status == okStatus)
            {
                value = q.getRequestData();
            }
            else if (owner.isReady())
            {
                value = "n/a";
            }
            if (owner.listener != null)
            {
                owner.listener.onProperty(owner.unit, "status", value);
            }

            if (owner.address >= owner.maxAddress)
            {
                owner.beginReadMbs(owner.startAddress);
            }
            else
            {
                // The address is incremented before being selected, so the next callback sees the
                // new address.
                owner.selectAddress(++owner.address);

                owner.continueProcess(DaliState.Op_Read_Status);
            }
        }
    }
}
