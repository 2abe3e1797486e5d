/*
 * Handles a full memory-bank read for one address and steps the DaliProcessor forward. A failed
 * read moves to the next address. An ok read of bank 0 with at most 3 bytes erases the device's
 * details and moves on. Longer data is cut to the length its first byte states and passed to the
 * listener. Bank 1 then leads to vendor-extension detection, and any other bank to the next bank
 * read.
 */
package veldenia.ambi.dali;

import veldenia.ambi.dali.DaliProcessor.DaliState;
import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class MembankReadCallback implements DaliRequest.ResultCallback
{
    final DaliProcessor owner;
    final int address;
    final int bank;

    MembankReadCallback(DaliProcessor owner, int address, int bank)
    {
        this.owner = owner;
        this.address = address;
        this.bank = bank;
    }

    @Override
    public void onResult(boolean ok, byte[] value)
    {
        if (ok)
        {
            // A null value counts as zero bytes, so it takes the short-read path.
            final int capacity = value != null ? value.length : 0;

            CasaLog.info(this + " process: Finished reading memory for A" + address + " MB" +
                    bank + ": " + UiUtils.toHex(value));

            if (capacity <= 3)
            {
                // Only a short bank 0 ends this address. A short higher bank falls through and the
                // process continues.
                if (bank == 0)
                {
                    owner.unit.eraseDetails();
                    owner.nextAddress();

                    return;
                }
            }
            else
            {
                // The first byte holds the last valid index. For example, value[0] = 9 with 10
                // bytes matches. value[0] = 5 with 10 bytes logs a mismatch and keeps 6 bytes.
                int stated = value[0] & 0xff;

                if (stated != capacity - 1)
                {
                    CasaLog.info("expected MB size " + (stated + 1) + ", got " + capacity + " bytes");
                }
                byte[] capped = UiUtils.copyFrom(value, stated + 1);

                if (owner.listener != null)
                {
                    owner.listener.onMemBank(owner.unit, bank, capped);
                }
            }

            if (bank == 1)
            {
                owner.continueProcess(DaliState.Op_Detect_Vendor_Extensions);
            }
            else
            {
                owner.continueProcess(DaliState.Op_Read_MB);
            }
        }
        else
        {
            owner.nextAddress();
        }
    }
}
