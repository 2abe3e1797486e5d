/*
 * When run, ends an action that has not yet completed: it marks it applied and completed, finishes
 * it on the owner and calls its onComplete.
 */
package veldenia.ambi.gateway.bluetooth;

class TimeoutRunnable implements Runnable
{
	final BluetoothGatewayDevice owner;
	final DeviceAction request;
	
	TimeoutRunnable(BluetoothGatewayDevice owner,DeviceAction request)
	{
		this.owner=owner;
		this.request=request;
	}
	@Override public void run()
	{
		// Actions already completed by a match are left alone, so a late run does nothing.
		if (!request.completed)
		{
			request.applied=true;
			request.completed=true;
				
			owner.finishAction(request,true);
			request.onComplete(request);
		}
	}	
}
