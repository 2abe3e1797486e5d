/*
 * Parses a read response for a DALI request: after a header, each 16-bit little-endian entry
 * becomes one data byte and one status byte, appended to the owner's request and response buffers.
 * An error entry stores 0 as data and its status code as response, and ORs that code into the
 * owner's status. An entry count other than expectedCount also sets the error bit.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.gateway.bluetooth.command.CommandType;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;

import java.io.IOException;

class ReadDataCallback2 implements IncomingDataListener {

    final DaliRequest owner;
    final int start, expectedCount;

    ReadDataCallback2(DaliRequest owner, int start, int expectedCount) {
        this.owner = owner;
        this.start = start;
        this.expectedCount = expectedCount;
    }

    @Override
    public void onData(Unit unit, CommandType type, byte[] data)
    {
        // Responses for another unit, or with no data, are logged and dropped without changing
        // buffers or status.
        if (unit != this.owner.device || data == null)
        {
            CasaLog.info(this.owner + " cb_collect_data: unexpected");
            return;
        }
        // Skips 2*start+2 bytes and counts whole pairs; e.g. length 11 with start 1 gives (11-4)/2
        // = 3 entries from offset 4, and the eleventh byte is unused. max(0, …) keeps a short
        // response from giving a negative array size.
        int dataLength = Math.max(0, (data.length - 2 * this.start - 2) / 2);
        byte[] outputData = new byte[dataLength];
        byte[] responseData = new byte[dataLength];
        int offset = 2 * this.start + 2;
        int entryCount;
        // The bound data.length - 1 ignores a trailing odd byte. entryCount ends as the number of entries
        // stored.
        for (entryCount = 0; offset < data.length - 1; entryCount++)
        {
            // values above 255 are DALI error codes
            int value = (data[offset + 1] & 0xFF) << 8 | (data[offset] & 0xFF);
            DaliRequest.DaliRequestStatus status = DaliRequest.DaliRequestStatus.DALI_RequestStatus_Ok;
            if (value > 255)
            {
                // The logged position adds the entries already in requestData to the index of the
                // current entry.
                CasaLog.info(this.owner + " Read err: " + value + " at " + (this.owner.requestData.getCount() + entryCount));
                outputData[entryCount]= (byte) 0;
                // 256 maps to no response, 257 to framing error, and every other value above 255
                // to the generic error.
                switch (value) {
                    case 256:
                        status = DaliRequest.DaliRequestStatus.DALI_RequestStatus_NoResponse;
                        break;
                    case 257:
                        status = DaliRequest.DaliRequestStatus.DALI_RequestStatus_FramingError;
                        break;
                    default:
                        status = DaliRequest.DaliRequestStatus.DALI_RequestStatus_Error;
                        break;
                }
                // Codes are ORed, so errors from several entries add up in owner.status rather
                // than replacing one another.
                this.owner.status |= status.getCode();
                responseData[entryCount] = (byte) status.getCode();
            }
            else
            {
                outputData[entryCount] = (byte) value;
                responseData[entryCount] = (byte) status.getCode();
            }
            offset += 2;
        }
        try
        {
            // Only the first entryCount bytes of each array are appended.
            this.owner.requestData.write(outputData, 0, entryCount);
            this.owner.responseData.write(responseData, 0, entryCount);
        }
        catch (IOException e)
        {
        }
        // e.g. start 1 and expectedCount 4 with the 3-entry response above sets the error bit,
        // even though those 3 entries are already stored.
        if (this.expectedCount != entryCount)
        {
            CasaLog.info(this.owner + " cb_collect_data: read returned different number of bytes: " + entryCount + "/" + this.expectedCount);
            this.owner.status |= DaliRequest.DaliRequestStatus.DALI_RequestStatus_Error.getCode();
        }
    }
}
