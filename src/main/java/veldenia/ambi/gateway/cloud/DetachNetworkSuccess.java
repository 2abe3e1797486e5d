/*
 * On an Integer response, stores it as the network's new revision, detaches the network from its
 * site locally, and reports ResultOk to the callback, if set.
 */
package veldenia.ambi.gateway.cloud;

class DetachNetworkSuccess implements ResponseListener {
	final DetachNetworkTask owner;

	DetachNetworkSuccess(DetachNetworkTask owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(int status, Object response) {
		if (response instanceof Integer) {
			int revision = (Integer)response;
			owner.network.setRevision(revision);
			owner.network.detachSite();
			if (owner.callback != null) owner.callback.onResult(Result.ResultOk, null);
		}
	}
}
