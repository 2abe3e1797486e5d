/*
 * Adapts a completed DaliRequest into a ResultCallback result for one memory-bank row. A status
 * code above NoResponse yields null bytes; otherwise the request data is passed on. The ok flag is
 * true when the request succeeded or the owning processor reports ready.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.gateway.bluetooth.DaliRequest.DaliRequestStatus;
import veldenia.ambi.util.CasaLog;

// membank row reader
class MembankReader implements DaliRequest.RequestCallback
{
    final DaliProcessor owner;
    final int address;
    final int offset;
    final DaliRequest.ResultCallback callback;

    MembankReader(DaliProcessor owner, int address, int offset, DaliRequest.ResultCallback callback)
    {
        this.owner = owner;
        this.address = address;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public void onComplete(DaliRequest q)
    {
        if (!q.isOk())
        {
            // A failed request is only logged here. Whether it counts as ok is decided by isReady
            // below.
            CasaLog.info("Read of MEMBANK " + address + " at #" + offset + " FAILED");
        }
        int status = q.getStatus();

        byte[] bytes;

        if (status > DaliRequestStatus.DALI_RequestStatus_NoResponse.getCode())
        {
            bytes = null;
        }
        else
        {
            bytes = q.getRequestData();
        }
        callback.onResult(q.isOk() || owner.isReady(), bytes);
    }
}
