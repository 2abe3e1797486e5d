/*
 * Turns an incoming-data notification into a request completion: the unit, type and data that
 * arrive are ignored, and the stored callback, if one was given, is called with the owning
 * request.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.gateway.bluetooth.command.CommandType;
import veldenia.ambi.model.Unit;

class CompletionForwarder implements IncomingDataListener
{
    final DaliRequest owner;
    final DaliRequest.RequestCallback listener;
    CompletionForwarder(DaliRequest owner, DaliRequest.RequestCallback onCompleteListener)
    {
        this.owner = owner;
        this.listener = onCompleteListener;
    }
    @Override
    public void onData(Unit unit, CommandType type, byte[] data)
    {
        DaliRequest.RequestCallback rc = this.listener;
        if (rc != null)
        {
            rc.onComplete(this.owner);
        }
    }
}
