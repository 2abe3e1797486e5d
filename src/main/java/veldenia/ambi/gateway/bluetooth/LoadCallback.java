/*
 * Turns a cloud load result into a FirmwarePackage for an UpdateProcess. Only a ResultOk whose
 * byte array parses into a package that passes isPassed starts connecting. Any other result,
 * argument or failed check fails the pending request.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.model.FirmwarePackage;
import veldenia.ambi.util.CasaLog;

class LoadCallback implements ResultCallback
{
	final UpdateProcess process;
	LoadCallback(UpdateProcess process)
	{
		this.process=process;
	}

	@Override
	public void onResult(Result result, Object arg)
	{
		FirmwarePackage firmware=null;		
		
		if (result==Result.ResultOk && arg instanceof byte[])
		{
			firmware=new FirmwarePackage((byte[])arg);
			if (!firmware.isPassed()) firmware=null;
		}
		
		if (firmware==null)
		{
			process.fail(process.pendingRequest);
		}
		else
		{
			CasaLog.info(this+"Loading ok. connecting");
			
			process.startConnecting(firmware);
		}
	}
}
