/*
 * Cloud result callback for SettingsPage that hands each result straight to the UI thread.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class CloudCallback implements ResultCallback {
	final SettingsPage owner;
	final String key;

	CloudCallback(SettingsPage settingsPage, String str) {
		owner = settingsPage;
		key = str;
	}

	@Override public void onResult(final Result r, final Object object) {
		// The result and extra object are wrapped in a LoginResultRunnable and run on the
		// activity's UI thread.
		owner.getCasa().runOnUiThread(new LoginResultRunnable(this, r, object));
	}
}
