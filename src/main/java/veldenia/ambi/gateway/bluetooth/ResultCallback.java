/*
 * Passes a read result to a BytesCallback. On success it passes the request's value. If the read
 * failed or left no value, it asks the owner to reconnect and passes null. A null bytesCallback is
 * allowed.
 */
package veldenia.ambi.gateway.bluetooth;

class ResultCallback implements ResultListener
{
	final BluetoothGatewayDevice owner;
	final DeviceAction request;
	final BytesCallback bytesCallback;

	ResultCallback(BluetoothGatewayDevice owner,DeviceAction request,BytesCallback delegate)
	{
		this.owner=owner;
		this.request=request;
		this.bytesCallback=delegate;
	}

	@Override
	public void onResult(boolean result)
	{
		boolean error=!result || request.value==null;
		
		if (!error)
		{
			if (bytesCallback!=null) bytesCallback.onBytes(request.value);
		}
		else
		{
			owner.reconnect();

			if (bytesCallback!=null) bytesCallback.onBytes(null);
		}
	}
}
