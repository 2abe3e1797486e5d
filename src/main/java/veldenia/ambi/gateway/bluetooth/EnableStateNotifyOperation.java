/*
 * Records a device's state characteristic on its session and sends events on it to runnables
 * posted on the connector's handler 100 ms later. On failure onRequest finishes the action and
 * rolls back the session flags. It then reconnects through the session, or disconnects the device
 * when there is no session. matches posts a StateRunnable once the notification state is
 * confirmed. It posts a ReadStateRunnable on value changes, and an OperationRunnable on write
 * confirmations for gateway-only devices.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.util.CasaLog;

/**
 * Points the session's state characteristic at uuidCa52 and enables notifications for it. Later
 * events are sorted out in matches.
 */
class EnableStateNotifyOperation extends DeviceAction
{
	final BluetoothGatewayDevice owner;

	EnableStateNotifyOperation(BluetoothGatewayDevice owner,BluetoothGatewayDevice device) 
	{
		super(device);
		this.owner=owner;
	}
	@Override public void onRequest(DeviceAction move) 
	{
		boolean error=false;
		BluetoothGatewayDevice device=move.device;
		BluetoothGateway session=device.getSession();

		synchronized (move.device)
		{
			// The lookup can return null; the session still stores it, and enableNotifications is
			// still attempted.
			move.characteristic=move.device.findCharacteristic(BluetoothConnector.uuidCa52);
			
			if (session!=null)
			{
				session.notifyEnabled=true;
				session.stateCharacteristic=move.characteristic;
				CasaLog.info(move.device+" enableStateNotify "+session.stateCharacteristic);            
			}
			// enableNotifications runs whether or not a session exists.
			error=!enableNotifications();
		}
		
		if (error)
		{
			CasaLog.info(move.device+" enable notify failed");

			device.finishAction(move, true);
			
			if (session!=null)
			{
				// Undoes the flags set above, so the session no longer records an enabled state
				// characteristic.
				session.notifyEnabled=false;
				session.stateCharacteristic=null;
				session.reconnectIfNeeded();
			}
			else
			{
				device.disconnect();
			}
		}
	}

	@Override public boolean matches(DeviceAction action, DeviceEvent event)
	{
        BluetoothGateway session=action.device.getSession();

		// The notification-state confirmation posts a StateRunnable but still falls through and
		// returns false.
		if (action.descriptor!=null && action.descriptor==event.descriptor && event.type==BluetoothEvent.Event_didUpdateNotificationStateForCharacteristic)
		{
			owner.connector.getHandler().postDelayed(new StateRunnable(this,action),100);
		}
		else
		{
			if (action.characteristic!=null && action.characteristic==event.characteristic)
			{
                // If the session has turned notify off but still holds this characteristic, the
                // field is cleared. matches returns true only on this path.
                if (session!=null && !session.notifyEnabled && session.stateCharacteristic==action.characteristic)
                {
                    CasaLog.info("removed state notify action");
                    session.stateCharacteristic=null;
                    return true;
                }
                
				if (event.type==BluetoothEvent.Event_didChangedValueForCharacteristic)
				{

					// The value is taken when the event arrives and handed to the runnable, which
					// runs 100 ms later.
					final byte []value=action.characteristic.getValue();
					owner.connector.getHandler().postDelayed(new ReadStateRunnable(this,action,value), 100);
				}

				// Write confirmations are forwarded only for gateway-only devices; on other
				// devices they are ignored here.
				if (action.device.isGatewayOnly())
				{
					if (event.type==BluetoothEvent.Event_didWriteValueForCharacteristic)
					{
						owner.connector.getHandler().postDelayed(new OperationRunnable(this,action), 100);
					}						
				}
			}
		}
		// Every path except the cleared-notify case ends here with false, even after posting a
		// runnable.
		return false;
	}	
}
