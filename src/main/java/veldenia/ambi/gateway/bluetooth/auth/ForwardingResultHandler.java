/*
 * Passes the raw buffer of an incoming packet on to the gateway response handler, or null when
 * there is no reader, and always returns true so the packet counts as handled.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import veldenia.ambi.model.Unit;
import veldenia.ambi.util.DataReader;

class ForwardingResultHandler implements PacketHandler
{
	final CommandGateway owner;
	final CommandGateway.ResponseHandler forwardTo;

	ForwardingResultHandler(CommandGateway owner, CommandGateway.ResponseHandler forwardTo)
	{
		this.owner = owner;
		this.forwardTo = forwardTo;
	}

	@Override
	public boolean handle(Unit unit, Packet serviceType, DataReader reader)
	{
		if (forwardTo != null)
			forwardTo.handle(unit, reader != null ? reader.getBuffer() : null);
		return true;
	}

}
