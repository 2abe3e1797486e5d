/*
 * On any response, removes the task's access entry from the current user's network access. It then
 * reports ResultOk with the raw response as payload.
 */
package veldenia.ambi.gateway.cloud;

class DeleteNetworkRoleSuccess implements ResponseListener {
	final DeleteNetworkRoleTask owner;

	DeleteNetworkRoleSuccess(DeleteNetworkRoleTask owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(int status, Object response) {
		owner.connector.domain.getUser().removeNetworkAccess(owner.user);
		ResultCallback cb = owner.callback;
		if (cb != null) cb.onResult(Result.ResultOk, response);
	}
}
