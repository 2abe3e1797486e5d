/*
 * Completion check for a DALI request: the request is cancelled unless its status is Ok and its
 * data ends with the byte 3 followed by the expected byte.
 */
package veldenia.ambi.gateway.bluetooth;

class ChecksumVerifier implements DaliRequest.RequestCallback
{
    final DaliRequest owner;

    final int expectedByte;

    ChecksumVerifier(DaliRequest owner, int b)
    {
        this.owner = owner;
        this.expectedByte = b;
    }
    @Override
    public void onComplete(DaliRequest request)
    {
        byte[] data = request.getRequestData();
        int n = data.length;
        boolean bad = false;

        // Data shorter than two bytes or a status other than Ok also cancels; e.g. data {5, 3, 9}
        // with expectedByte 9 passes and is left alone.
        if (n >= 2 && request.getStatus() == DaliRequest.DaliRequestStatus.DALI_RequestStatus_Ok.getCode())
        {
            if (data[n - 2] != 3 || data[n + -1] != this.expectedByte)
            {
                bad = true;
            }
        }
        else
        {
            bad = true;
        }
        if (bad)
        {
            request.cancel();
        }
    }
}
