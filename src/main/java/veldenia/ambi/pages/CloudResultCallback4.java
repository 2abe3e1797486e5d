package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class CloudResultCallback4 implements ResultCallback {

	final SitePrivilegesPage page;
	final String email;

	CloudResultCallback4(SitePrivilegesPage page, String email) {

		this.page = page;
		this.email = email;

	}

	@Override
	public void onResult(Result result, Object data) {

		// Result and data are handled on the UI thread; the runnable gets this callback and so the
		// stored email.
		this.page.getCasa().runOnUiThread(new CloudListRunnable(this, result, data));

	}

}
