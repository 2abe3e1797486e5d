package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.util.CasaLog;

/**
 * Starts the upload once notifications are on: it hands its characteristic to a PrepareOperation,
 * whose reply begins the block transfer.
 */
class StartUpdateOperation extends DeviceAction
{
	final UpdateProcess process;

	StartUpdateOperation(UpdateProcess process, BluetoothGatewayDevice device)
	{
		super(device);
		this.process = process;
	}

	@Override
	public void onRequest(DeviceAction request)
	{
		CasaLog.info(process + "start upload");
		request.device.finishAction(request, false);

		DeviceAction prepare = new PrepareOperation(process, request.device);
		prepare.characteristic = request.characteristic;
		prepare.noRedirect = request.noRedirect;
		prepare.timestamp = request.timestamp;
		request.device.dispatchAction(prepare);
	}

	@Override
	public void onComplete(DeviceAction request)
	{
		process.onTimeout(request);
	}
}
