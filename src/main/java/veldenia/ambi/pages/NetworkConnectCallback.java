package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Network2;

class NetworkConnectCallback implements ResultListener
{
	final PageManager page;
	final Network2 network;

	NetworkConnectCallback(PageManager page, Network2 network)
	{
		this.page = page;
		this.network = network;
	}

	@Override
	public void onResult(boolean b)
	{
		// On failure no network is opened, and only the pageOpening flag is cleared.
		if (b)
		{
			this.page.openNetwork(this.network, true);
		}
		else
		{
			this.page.pageOpening = false;
		}
	}
}
