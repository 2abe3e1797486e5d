/*
 * Relays a command's response to the next listener and then advances the owning request's queue; a
 * null payload for a command type past ordinal 0 instead finishes the request as failed.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.gateway.bluetooth.command.CommandType;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.CasaLog;

class ForwardingReadCallback implements IncomingDataListener
{
    final DaliRequest owner;
    final IncomingDataListener next;
    ForwardingReadCallback(DaliRequest owner, IncomingDataListener cb)
    {
        this.owner = owner;
        this.next = cb;
    }
    @Override
    public void onData(Unit unit, CommandType type, byte[] data)
    {
        // Null data with a type of ordinal 0 is not a failure and is forwarded like any other
        // response.
        if (data == null && type.ordinal() > 0)
        {
            CasaLog.info(this.owner + " request failed");
            this.owner.finish(false);
        }
        else
        {
            if (this.next != null)
            {
                this.next.onData(unit, type, data);
            }
            this.owner.processQueue();
        }
    }
}
