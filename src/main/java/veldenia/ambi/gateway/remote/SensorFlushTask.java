/*
 * Sends the gateway's pending sensor batch and then clears it, so later queued tasks find nothing
 * to send.
 */
package veldenia.ambi.gateway.remote;

class SensorFlushTask implements Runnable
{
	final ForeignGateway owner;

	SensorFlushTask(ForeignGateway owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.sendSensorChanges(owner.pendingSensors);
		owner.pendingSensors = null;
	}
}
