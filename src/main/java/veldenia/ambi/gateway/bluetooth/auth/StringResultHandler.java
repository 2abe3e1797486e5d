/*
 * Stores a decoded string parameter on the unit that replied. When no reader arrives, it sets the
 * parameter to an empty string on the unit named by the high byte of the packet's target.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.DataReader;

class StringResultHandler implements PacketHandler
{
	final CommandGateway owner;
	final Parameter target;

	StringResultHandler(CommandGateway owner, Parameter target)
	{
		this.owner = owner;
		this.target = target;
	}

	@Override
	public boolean handle(Unit unit, Packet serviceType, DataReader reader)
	{
		if ( reader != null ) {
			unit.setParameter(target.decode(reader.getBuffer()), target);
		}
		else {
			// Expiry passes no unit, so the unit asked is found from the packet's target.
			unit = owner.getNetwork().findUnitById(Packet.highByte(serviceType.getTarget()));
			if ( unit != null ) {
				unit.setParameter("", target);
			}
		}

		return true;
	}
}
