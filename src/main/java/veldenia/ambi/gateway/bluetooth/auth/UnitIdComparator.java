/*
 * Orders units by ascending device id. For example, ids 3 and 5 compare as -2, so 3 sorts first.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import veldenia.ambi.model.Unit;

import java.util.Comparator;

class UnitIdComparator implements Comparator<Unit>
{
	final CommandGateway owner;

	UnitIdComparator(CommandGateway owner)
	{
		this.owner = owner;
	}

	@Override
	public int compare(Unit first, Unit second)
	{
		return first.getDeviceId() - second.getDeviceId();
	}
}
