/*
 * On an accepted result, marks the network setup page inactive, refreshes its views and refreshes
 * the network; a rejected result changes nothing.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class UnpairFinishCallback implements ResultListener
{
	final NetworkSetupPage page;
	UnpairFinishCallback(NetworkSetupPage container)
	{
		page = container;
	}
	@Override
	public void onResult(boolean accepted)
	{
		if (accepted)
		{
			page.active = false;
			page.refreshViews();
			page.network.refresh();

		}
	}
}
