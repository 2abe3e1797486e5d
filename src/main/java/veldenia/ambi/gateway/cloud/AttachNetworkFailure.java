/*
 * Reports a failed network-attach request to the task's callback, if one is set. The status code
 * is converted with CloudConnector.statusToResult, and the reason is dropped.
 */
package veldenia.ambi.gateway.cloud;

class AttachNetworkFailure implements ErrorListener {
	final AttachNetworkTask owner;

	AttachNetworkFailure(AttachNetworkTask owner) {
		this.owner = owner;
	}

	@Override
	public void onError(int statusCode, String reason) {
		ResultCallback cb = owner.callback;
		if (cb != null) cb.onResult(CloudConnector.statusToResult(statusCode), null);
	}
}
