/*
 * Sends a blink command to a device as an authenticated packet on the uuidCa51 characteristic and
 * reports the outcome through the action's callback. onRequest builds and writes the packet under
 * the device lock. It aborts the action if the characteristic is missing or the write fails.
 * matches accepts only the write confirmation for that characteristic and reports true. onComplete
 * reports false. Both of those paths call reconnect on the device.
 */
package veldenia.ambi.gateway.bluetooth;

class BlinkOperation extends DeviceAction
{
	final BluetoothGatewayDevice owner;
	final int blinkMode;
	
	BlinkOperation(BluetoothGatewayDevice owner,BluetoothGatewayDevice device,int blinkMode) 
	{
		super(device);
		
		this.owner=owner;
		this.blinkMode=blinkMode;
	}
	@Override public void onRequest(DeviceAction action) 
	{
        boolean error=false;

        action.characteristic=action.device.findCharacteristic(BluetoothConnector.uuidCa51);

		synchronized (action.device)
		{
            if (action.characteristic==null)
            {
                error=true;
            }
            else
            {
                // Visitor authentication is used only when the owner has a network that reports
                // visitor mode; in every other case no authentication is used.
                AuthType authType=(owner.network!=null && owner.network.isVisitor())?AuthType.AuthTypeVisitor:AuthType.AuthTypeNone;
                AuthenticatedPacket packet=new AuthenticatedPacket(action.device,authType,16,true,6);

                try
                {
                    packet.writeByte(AttributeType.AttributeBlink.ordinal());
                    packet.writeByte(blinkMode);
                }
                catch (Exception e)
                {

                }
                // A false return from writeTo becomes the abort below, which runs after the lock
                // is released.
                error=!packet.writeTo(action.characteristic, 2, action.device.nextNotifyId());
            }
		}
		
		if (error) action.abort();
	}

	@Override public boolean matches(DeviceAction action, DeviceEvent event)
	{
		if (event.characteristic != action.characteristic)
		{
		    return false;
		}
		if (event.type!=BluetoothEvent.Event_didWriteValueForCharacteristic)
		{
			return false;
		}
		
		// Setting completed makes a pending TimeoutRunnable skip this action.
		action.completed=true;
		action.device.reconnect();

		if (action.callback!=null) action.callback.onResult(true);
		
		return true;
	}	
	@Override public void onComplete(DeviceAction action)
	{
		action.device.reconnect();

		if (action.callback!=null) action.callback.onResult(false);
	}
}
