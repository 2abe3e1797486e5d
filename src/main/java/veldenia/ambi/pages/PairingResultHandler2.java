package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

/**
 * Second pairing stage. On success it holds off the network connection and runs
 * sendNetworkAssignment; on failure the row is marked failed.
 */
class PairingResultHandler2
implements ResultListener
{
	final NearbyDevicesPage.PairTask state;
	PairingResultHandler2(NearbyDevicesPage.PairTask state)
	{
		this.state = state;
	}

	@Override
	public void onResult(boolean success)
	{
		if(success)
		{
			state.owner.connector.setNetworkDisabled(true);
			state.owner.connector.sendNetworkAssignment(state.device, state.network, null, state.autoPair, new PairingCallback2(this));
		}
		else
		{
			state.row.stopAnimation();
		}
	}
}
