/*
 * Maps a failed network-role deletion's status code through CloudConnector.statusToResult and
 * passes the result to the callback, if set; the reason text is dropped.
 */
package veldenia.ambi.gateway.cloud;

class DeleteNetworkRoleFailure implements ErrorListener {
	final DeleteNetworkRoleTask owner;

	DeleteNetworkRoleFailure(DeleteNetworkRoleTask owner) {
		this.owner = owner;
	}

	@Override
	public void onError(int statusCode, String reason) {
		ResultCallback cb = owner.callback;
		if (cb != null) cb.onResult(CloudConnector.statusToResult(statusCode), null);
	}
}
