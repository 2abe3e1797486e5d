/*
 * Turns on notifications for the uuidCa53 characteristic as one step of an UpdateProcess.
 * onRequest enables notification locally, then writes the enable value to the descriptor with UUID
 * 00002902. If any step fails, it finishes the action and fails the process. matches waits for the
 * notification-state event on that same descriptor and then calls process.startUpload. onComplete
 * forwards a timeout to the process.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGattDescriptor;

import veldenia.ambi.util.CasaLog;

class EnableNotifyOperation extends DeviceAction
{
	final UpdateProcess process;

	EnableNotifyOperation(UpdateProcess process,BluetoothGatewayDevice device) 
	{
		super(device);
		this.process=process;
	}
	
	@Override public void onRequest(DeviceAction request) 
	{
		CasaLog.info(this+" connect apply");

		boolean update=true;

		request.characteristic=request.device.findCharacteristic(BluetoothConnector.uuidCa53);

		synchronized (request.device)
		{
			if (request.characteristic==null) {
				update=false;
			}
			else
			{
				// A null Gatt or a false result from the local setCharacteristicNotification stops
				// here, before any descriptor write.
				if (request.device.getGatt()==null || !request.device.getGatt().setCharacteristicNotification(request.characteristic, true))
				{
					update=false;
				}
				else
				{
					// Fails unless the client configuration descriptor is found and written.
					update=false;
					for (BluetoothGattDescriptor d:request.characteristic.getDescriptors())
					{
						if (d.getUuid().toString().equals("00002902-0000-1000-8000-00805f9b34fb"))
						{
							// Stored so matches can match the confirmation event to this exact
							// descriptor.
							request.descriptor=d;
							update=d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && request.device.getGatt().writeDescriptor(d);
							break;
						}
					}
				}
			}			
		}
		
		if (!update)
		{
			// finishAction runs before process.fail, and the forced flag is true.
			request.device.finishAction(request, true);
			process.fail(request);
		}
	}

	@Override public boolean matches(DeviceAction action, DeviceEvent event)
	{
		// A descriptor left null by onRequest never matches, because the null check comes first.
		if (action.descriptor!=null && action.descriptor==event.descriptor && event.type==BluetoothEvent.Event_didUpdateNotificationStateForCharacteristic)
		{
			CasaLog.info(process+"written descriptor");

			process.startUpload(action);
			
			return true;
		}
		return false;
	}
	@Override public void onComplete(DeviceAction action)
	{
		process.onTimeout(action);		
	}	
}
