package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Network2;

class NetworkConnectCallback implements ResultListener
{
	final UI page;
	final Network2 network;

	NetworkConnectCallback(UI page, Network2 network)
	{
		this.page = page;
		this.network = network;
	}

	@Override
	public void onResult(boolean b)
	{
		// On failure no network is opened, and only the m_pageOpening flag is cleared.
		if (b)
		{
			this.page.openNetwork(this.network, true);
		}
		else
		{
			this.page.m_pageOpening = false;
		}
	}
}
