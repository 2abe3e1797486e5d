/*
 * Logs a failed create-site request with its status and reason. It then gives the callback, if
 * set, the Result that CloudConnector.statusToResult maps from the status code.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.CasaLog;

class CreateSiteFailure implements ErrorListener {
	final CreateSiteTask owner;

	CreateSiteFailure(CreateSiteTask owner) {
		this.owner = owner;
	}

	@Override
	public void onError(int statusCode, String reason) {
		CasaLog.info("createSite failed: status=" + statusCode + " error=" + reason);
		ResultCallback cb = owner.callback;
		if (cb != null) cb.onResult(CloudConnector.statusToResult(statusCode), null);
	}
}
