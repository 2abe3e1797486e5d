/*
 * Logs the request and response bytes and always continues the owner with Op_Read_MB, whatever the
 * outcome.
 */
package veldenia.ambi.dali;

import veldenia.ambi.dali.DaliProcessor.DaliState;
import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class MbHeadsCallback implements DaliRequest.RequestCallback
{
    final DaliProcessor owner;

    MbHeadsCallback(DaliProcessor owner)
    {
        this.owner = owner;
    }

    @Override
    public void onComplete(DaliRequest q)
    {
        CasaLog.info("MB heads read: " + UiUtils.toHex(q.getRequestData()) + " ~ read status: " + UiUtils.toHex(q.getResponseData()));

        owner.continueProcess(DaliState.Op_Read_MB);
    }
}
