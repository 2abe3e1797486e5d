/*
 * Receives a loaded firmware package for an UpdateProcess. A null package fails the process's
 * pending request; any other package starts connecting with it.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.model.FirmwarePackage;
import veldenia.ambi.model.FirmwarePackageListener;

class ConfigLoadListener implements FirmwarePackageListener
{
	final UpdateProcess process;

	ConfigLoadListener(UpdateProcess process)
	{
		this.process=process;
	}
	@Override
	public void onFirmwarePackage(FirmwarePackage firmware)
	{
		if (firmware==null)
		{
			process.fail(process.pendingRequest);
		}
		else
		{
			process.startConnecting(firmware);
		}
	}
}
