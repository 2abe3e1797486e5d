/*
 * Completion step queued by DaliRequest.queueData that checks a written block against the
 * read-back request data. It cancels the request when fewer than two bytes came back, the request
 * failed, or status has any bit set. Otherwise it compares the last two bytes.
 */
package veldenia.ambi.gateway.bluetooth;

class RequestVerifier implements DaliRequest.RequestCallback {
    final byte[] payload;
    final DaliRequest request;
    final int trailer;
    final int checksumOffset;

    RequestVerifier(DaliRequest request, int trailer, int checksumOffset, byte[] payload) {
        this.request = request;
        this.trailer = trailer;
        this.checksumOffset = checksumOffset;
        this.payload = payload;
    }

    @Override
    public void onComplete(DaliRequest req) {
        byte[] data = req.getRequestData();
        int length = data.length;
        if (length < 2 || !req.isOk() || req.getStatus() != DaliRequest.DaliRequestStatus.DALI_RequestStatus_Ok.getCode()) {
            req.cancel();
            return;
        }
        // The last byte must equal trailer, and the byte before it checksumOffset plus the payload
        // length; for example, checksumOffset 16 with 5 payload bytes expects 21. On a match
        // nothing happens and the request goes on.
        if (data[length - 1] != this.trailer || data[length - 2] != this.checksumOffset + payload.length) {
            req.cancel();
        }
    }
}
