/*
 * Checks and trims the value read by a ReadStateOperation, in place on the request. A failed read
 * becomes null, as does a null value or one that is too short. With alternate UUIDs the value must
 * be longer than 2 bytes and start with the AttributeDiagnostics ordinal; without them it must be
 * longer than 1 byte.
 */
package veldenia.ambi.gateway.bluetooth;

class ReadDataCallback implements ResultListener
{
	final ReadStateOperation owner;
	final DeviceAction request;
	ReadDataCallback(ReadStateOperation owner,DeviceAction request)
	{
		this.owner=owner;
		this.request=request;
	}

	@Override
	public void onResult(boolean result)
	{
		if (!result || request.value==null || request.value.length<=(request.device.usesAltUuids()?2:1) || (request.device.usesAltUuids() && request.value[0]!=AttributeType.AttributeDiagnostics.ordinal()))
		{
			request.value=null;
		}
		else
		{
			if (request.device.usesAltUuids())
			{
				// Strips the leading tag byte, so [tag, a, b] becomes [a, b].
				byte data[]=new byte[request.value.length-1];
				System.arraycopy(request.value, 1, data, 0, request.value.length-1);
				request.value=data;				
			}
		}
	}
}
