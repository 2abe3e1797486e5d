/*
 * Removes the current user from a network with a DELETE request authenticated by the user's
 * session. The path uses the AccessControl's id and the current user's uuid, and the success
 * listener then drops that entry locally. A false status reports ResultNoConnection, and any
 * exception while building or sending reports ResultFailed.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.AccessControl;
import veldenia.ambi.util.CasaLog;

import java.net.URL;

class DeleteNetworkRoleTask implements ConnectionAction {
	final CloudConnector connector;
	final AccessControl user;
	final ResultCallback callback;

	DeleteNetworkRoleTask(CloudConnector connector, AccessControl user, ResultCallback callback) {
		this.connector = connector;
		this.user = user;
		this.callback = callback;
	}

	@Override
	public void execute(boolean status) {
		if (status) {
			try {
				// Both getUser() calls are inside the try, so any exception thrown while reading
				// the user ends as ResultFailed.
				URL url = new URL(connector.baseUrl, "network/" + user.getId() + "/user/" + connector.domain.getUser().getUuid());
				CloudRequest request = new CloudRequest(url, connector);
				request.setMethod("DELETE");
				request.setUserId(connector.domain.getUser().getSession());
				request.clearBody();
				request.setResponseListener(new DeleteNetworkRoleSuccess(this));
				request.setErrorListener(new DeleteNetworkRoleFailure(this));
				request.send();
			} catch (Exception e) {
				CasaLog.error("deleteNetworkRole got:" + e, e);
				ResultCallback cb = callback;
				if (cb != null) cb.onResult(Result.ResultFailed, null);
			}
		} else {
			ResultCallback cb = callback;
			if (cb != null) cb.onResult(Result.ResultNoConnection, null);
		}
	}
}
