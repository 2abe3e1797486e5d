/*
 * Reads a device's state value, choosing the path by usesAltUuids. With alternate UUIDs it writes
 * an authenticated diagnostics request to uuidCa51 and reads the characteristic after the write is
 * confirmed. Otherwise it reads uuidCa53 directly. matches marks the action completed on the value
 * update and hands the value to ReadDataCallback. Errors and timeouts report false to the
 * callback.
 */
package veldenia.ambi.gateway.bluetooth;

class ReadStateOperation extends DeviceAction
{
	final BluetoothGatewayDevice owner;
 	
	ReadStateOperation(BluetoothGatewayDevice owner,BluetoothGatewayDevice device) 
	{
		super(device);
		this.owner=owner;
	}
	@Override public void onRequest(DeviceAction move) 
	{
		boolean error=false;
        move.characteristic=move.device.findCharacteristic(move.device.usesAltUuids()?BluetoothConnector.uuidCa51:BluetoothConnector.uuidCa53);

		synchronized (move.device)
		{
            if (move.characteristic==null || move.device.getGatt()==null)
            {
                error=true;
            }
            else
            {
                if (move.device.usesAltUuids())
				{
					AuthenticatedPacket packet=new AuthenticatedPacket(move.device,AuthType.AuthTypeNone,2,true,6);
					try
					{
						packet.writeByte(AttributeType.AttributeDiagnostics.ordinal());
					}
					catch (Exception e)
					{
					}
					// A notify id is taken only for gateway-only devices; otherwise 0 is passed.
					error=!packet.writeTo(move.characteristic,2,move.device.isGatewayOnly()?move.device.nextNotifyId():0);
				}
                else
				{
					error=!move.device.getGatt().readCharacteristic(move.characteristic);
				}
            }
		}
		if (error)
		{
			move.device.finishAction(move, true);

			if (move.callback!=null) move.callback.onResult(false);
		}
	}

	@Override public boolean matches(DeviceAction action, DeviceEvent event)
	{
		if (event.characteristic != action.characteristic)
		{
		    return false;
		}
		if (action.device.usesAltUuids() && event.type==BluetoothEvent.Event_didWriteValueForCharacteristic)
		{
			// After sending read diagnostics, read the data.
			boolean res= !action.device.getGatt().readCharacteristic(action.characteristic);
			return res;
		}
		if (event.type!=BluetoothEvent.Event_didUpdateValueForCharacteristic)
		{
			return false;
		}

		// Setting completed before the value is handled means a TimeoutRunnable for this action
		// does nothing.
		action.completed=true;
		action.onEvent(event,new ReadDataCallback(this,action));
		
		return true;
	}
	@Override public void onComplete(DeviceAction action)
	{
		if (action.callback!=null) action.callback.onResult(false);
	}
}
