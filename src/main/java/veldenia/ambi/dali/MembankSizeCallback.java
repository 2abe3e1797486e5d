/*
 * Reads a memory bank's size from its header reply and queues the read of its contents. A status
 * with the NoResponse bits set and an empty reply marks the bank unavailable. Otherwise the byte
 * at the segment's start gives size = byte + 1. Bank 0 is capped to 27 bytes, and sizes outside
 * 4..254 are logged as not present. Otherwise the request status is cleared and the bytes after
 * the 3-byte header are queued on the same request.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.gateway.bluetooth.DaliRequest.DaliRequestStatus;
import veldenia.ambi.gateway.bluetooth.DaliRequest.Segment;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class MembankSizeCallback implements DaliRequest.RequestCallback
{
    final DaliProcessor owner;
    final Segment request;
    final int address;
    final int bank;

    MembankSizeCallback(DaliProcessor owner, int bankNo, Segment request, int address)
    {
        this.owner = owner;
        this.bank = bankNo;
        this.request = request;
        this.address = address;
    }

    @Override
    public void onComplete(DaliRequest q) {
        byte[] reply = q.getRequestData();

        int status = q.getStatus();

        int bad = DaliRequestStatus.DALI_RequestStatus_NoResponse.getCode();

        // A reply with data is still used even when the NoResponse bits are set.
        if ((status & bad) != 0 && (reply == null || reply.length == 0)) {
            CasaLog.info("MB" + bank + " is n/a");
        } else {

            int offset = 0 + request.start;

            // A reply too short to reach the size byte is ignored without logging.
            if (reply != null && reply.length > offset) {
                // For example, a size byte of 0x1A gives 27, which queues 24 bytes from offset 3.
                // For bank 0, a byte of 0x40 gives 65, which is capped to 27.
                int size = 1 + (reply[offset] & 0xff);

                CasaLog.info("Full Membank size: " + size);

                if (bank == 0) {
                    if (size > 27) {
                        size = 27;
                    }
                }

                if (size < 4 || size > 254) {
                    CasaLog.info("Membank " + bank + " appears not-present " + UiUtils.toHex(reply));
                } else {
                    // Clears the status before queueing so the next request does not inherit the
                    // previous one.
                    q.clearStatus();
                    q.queueLevelRamp(address, bank, 3, size - 3/*strip header*/);
                }
            }
        }
    }
}
