/*
 * Waits for the write confirmation of a signed packet on the action's characteristic. On a match
 * it wakes every thread waiting on the device's monitor. When the packet is pending and the status
 * is 0, it has the owner's session send the time. It returns true whatever the status.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.util.CasaLog;

class SignedWriteOperation extends DeviceAction
{
	final BluetoothGatewayDevice owner;
	final AuthenticatedPacket packet;
	
	SignedWriteOperation(BluetoothGatewayDevice owner,BluetoothGatewayDevice device,AuthenticatedPacket packet) 
	{
		super(device);
		
		this.owner=owner;
		this.packet=packet;
	}

	@Override public boolean matches(DeviceAction action, DeviceEvent event)
	{
		if (event.type!=BluetoothEvent.Event_didWriteValueForCharacteristic) 
		{
			return false;
		}
		if (action.characteristic != event.characteristic)
		{
		    return false;
		}
		
		String status=String.valueOf(event.status==0);
                
        CasaLog.info("writeSignedData status="+status);
                                
		synchronized(action.device)
		{
			// notifyAll needs the device's monitor, which is why this runs inside the synchronized
			// block.
			action.device.notifyAll();

			CasaLog.info("sendState accepted");
		
			if (packet.pending && event.status==0)
			{
				// Sync time after signed data.
				CasaLog.info("sent time");
			
				if (owner.hasSession()) owner.getSession().sendTime();			
			}
		
			return true;
		}
	}	
}
