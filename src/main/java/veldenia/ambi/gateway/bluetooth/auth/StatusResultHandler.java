/*
 * Turns a status packet into an input-change notification for the listener. The unit is looked up
 * in the owner's network by the second byte, and the input type comes from the first.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import veldenia.ambi.gateway.bluetooth.InputChangeListener;
import veldenia.ambi.gateway.bluetooth.InputType;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.DataReader;

class StatusResultHandler implements PacketHandler
{
	final CommandGateway owner;
	final InputChangeListener listener;

	StatusResultHandler(CommandGateway owner, InputChangeListener listener)
	{
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public boolean handle(Unit unit, Packet serviceType, DataReader reader)
	{
		if ( ( unit != null ) && ( reader != null ) ) {
			byte[] data = reader.getBuffer();

			// Short buffers fall back: with one byte the unit id is 0, and with none the type
			// comes from -1. For example, data {3, 7} looks up unit 7 with the input type for
			// value 3.
			if (listener != null)
				listener.onInputChanged(owner.getNetwork().findUnitById(data != null && data.length > 1 ? (int) data[1] : 0), InputType.fromValue(data != null && data.length > 0 ? (int) data[0] : -1));
		}
		else {
			// A missing unit or reader still notifies the listener, with both arguments null.
			if ( listener != null ) {
				listener.onInputChanged(null, null);
			}
		}

		return true;
	}
}
