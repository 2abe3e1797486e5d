/*
 * Last step of the pairing chain. It logs whether the network assignment succeeded and then queues
 * a QueuedTaskRunner on the UI thread, whatever the outcome.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.util.CasaLog;

class PairingCallback2
implements ResultListener
{
	final PairingResultHandler2 owner;
	PairingCallback2(PairingResultHandler2 owner)
	{
		this.owner = owner;
	}

	@Override
	public void onResult(boolean success)
	{
		CasaLog.info(
			owner.state.owner
			+ (success
				? "performPair success"
				: "performPair failed"));
		owner
			.state
			.owner
			.getCasa()
			.runOnUiThread(
				new QueuedTaskRunner(this));
	}
}
