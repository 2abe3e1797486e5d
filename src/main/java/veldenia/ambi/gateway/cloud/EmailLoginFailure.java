/*
 * Logs a failed email login with its status and reason. It then reports ResultFailed to the
 * callback, if set, whatever the status code was.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.CasaLog;

class EmailLoginFailure implements ErrorListener {
	final EmailLoginTask owner;

	EmailLoginFailure(EmailLoginTask owner) {
		this.owner = owner;
	}

	@Override
	public void onError(int statusCode, String reason) {
		CasaLog.info("email login failed: status=" + statusCode + " error=" + reason);
		ResultCallback cb = owner.callback;
		if (cb != null) cb.onResult(Result.ResultFailed, null);
	}
}
