/*
 * Response handler that passes a unit's response data to the pending command's listener, tagged
 * with the command's type, and always reports the response as handled by returning true.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.gateway.bluetooth.auth.CommandGateway;
import veldenia.ambi.gateway.bluetooth.command.PendingCommand;
import veldenia.ambi.model.Unit;

class ResultForwarder implements CommandGateway.ResponseHandler
{
    final DaliRequest owner;
    final PendingCommand request;
    ResultForwarder(DaliRequest owner, PendingCommand command)
    {
        this.owner = owner;
        this.request = command;
    }
    @Override
    public boolean handle(Unit unit, byte[] data)
    {
        // The listener is read at each response; a command without one still counts as handled.
        IncomingDataListener cb = this.request.getCallback();
        if (cb != null)
        {
            cb.onData(unit, this.request.getType(), data);
        }
        return true;
    }
}
