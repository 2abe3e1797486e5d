/*
 * Ends a DaliProcessor run with Op_FinishedWithErrors when the request is not ok or its status
 * code is above NoResponse. In any other case this callback does not advance the process.
 */
package veldenia.ambi.dali;

import veldenia.ambi.dali.DaliProcessor.DaliState;
import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.gateway.bluetooth.DaliRequest.DaliRequestStatus;

class FailureCallback implements DaliRequest.RequestCallback
{
    final DaliProcessor owner;

    FailureCallback(DaliProcessor owner)
    {
        this.owner = owner;
    }

    @Override
    public void onComplete(DaliRequest q)
    {
        if (!q.isOk() || q.getStatus() > DaliRequestStatus.DALI_RequestStatus_NoResponse.getCode())
        {
            owner.continueProcess(DaliState.Op_FinishedWithErrors);
        }
    }
}
