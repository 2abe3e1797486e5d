package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class CloudResponseHandler implements ResultCallback
{
	final SettingsPage page;

	CloudResponseHandler(SettingsPage page)
	{
		this.page = page;
	}

	@Override
	public void onResult(Result result, Object resultObj)
	{
		// Passes the result on to the UI thread; getCasa() must be non-null when the result
		// arrives.
		page.getCasa().runOnUiThread(new ResultRunnable(this, result, resultObj));
	}
}
