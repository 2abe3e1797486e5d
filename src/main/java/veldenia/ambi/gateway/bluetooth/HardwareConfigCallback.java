package veldenia.ambi.gateway.bluetooth;

/**
 * Keeps the fixture config read by a ConfigRetrieval as the device's last data. On alt-UUID
 * devices the reply echoes the fixture attribute byte first, which is dropped.
 */
class HardwareConfigCallback implements ResultListener
{
	final ConfigRetrieval owner;
	final DeviceAction request;

	HardwareConfigCallback(ConfigRetrieval owner, DeviceAction request)
	{
		this.owner = owner;
		this.request = request;
	}

	@Override
	public void onResult(boolean result)
	{
		byte[] data = request.value;
		if (data != null && owner.gateway.usesAltUuids())
		{
			if (data.length > 0 && data[0] == AttributeType.AttributeFixture.ordinal())
			{
				byte[] config = new byte[data.length - 1];
				System.arraycopy(data, 1, config, 0, config.length);
				data = config;
			}
			else
			{
				data = null;
			}
		}
		owner.gateway.lastData = data;
	}
}
