package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class CloudResultCallback4 implements ResultCallback {

	final SitePrivilegesPage page;
	final String name;

	CloudResultCallback4(SitePrivilegesPage page, String name) {

		this.page = page;
		this.name = name;

	}

	@Override
	public void onResult(Result result, Object data) {

		// Result and data are handled on the UI thread; the runnable gets this callback and so the
		// stored name.
		this.page.getCasa().runOnUiThread(new CloudListRunnable(this, result, data));

	}

}
