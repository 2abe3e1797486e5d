/*
 * Passes the Result mapped by CloudConnector.statusToResult from a failed site-role deletion to
 * the callback, if set, ignoring the reason.
 */
package veldenia.ambi.gateway.cloud;

class DeleteSiteRoleFailure implements ErrorListener {
	final DeleteSiteRoleTask owner;

	DeleteSiteRoleFailure(DeleteSiteRoleTask owner) {
		this.owner = owner;
	}

	@Override
	public void onError(int statusCode, String reason) {
		ResultCallback cb = owner.callback;
		if (cb != null) cb.onResult(CloudConnector.statusToResult(statusCode), null);
	}
}
