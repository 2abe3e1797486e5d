/*
 * Completion callback that hands the request's data to the response handler when the status is Ok,
 * then in every case resets the request's buffers and status so the next run starts empty.
 */
package veldenia.ambi.gateway.bluetooth;

class RequestDoneListener implements DaliRequest.RequestCallback
{
    final DaliRequest.ResponseHandler callback;

    final DaliRequest owner;

    RequestDoneListener(DaliRequest owner, DaliRequest.ResponseHandler onResponsesListener)
    {

        this.owner = owner;
        this.callback = onResponsesListener;
    }
    @Override
    public void onComplete(DaliRequest request)
    {
        if (this.callback != null && request.getStatus() == DaliRequest.DaliRequestStatus.DALI_RequestStatus_Ok.getCode())
        {
            this.callback.onResponse(request.getRequestData());
        }
        // The reset comes after the handler runs, so the handler reads the data before it is
        // cleared.
        request.initBuffers();
        request.clearStatus();
    }
}
