/*
 * Deletes a given user's role on either a network or a site, chosen by whether network is null.
 * With a network, the path is network/{id}/user/{userId} and the network's session authenticates
 * it. Without one, the path is site/{id}/user/{userId} and the current user's session
 * authenticates it. In both cases the id comes from the AccessControl. Responses go to
 * ModifyResponseCallback and errors go to DeleteSiteRoleFailure.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.AccessControl;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;

import java.net.URL;

class DeleteSiteRoleTask implements ConnectionAction {
	final CloudConnector connector;
	final Network2 network;
	final AccessControl user;
	final String userId;
	final ResultCallback callback;

	DeleteSiteRoleTask(CloudConnector connector, Network2 network, AccessControl user, String userId, ResultCallback callback) {
		this.connector = connector;
		this.network = network;
		this.user = user;
		this.userId = userId;
		this.callback = callback;
	}

	@Override
	public void execute(boolean status) {
		if (status) {
			try {
				// Example: access id 5, userId u9 and a null network give site/5/user/u9 relative
				// to baseUrl.
				URL url = new URL(connector.baseUrl, (network != null ? "network/" : "site/") + user.getId() + "/user/" + userId);
				CloudRequest request = new CloudRequest(url, connector);
				request.setMethod("DELETE");
				if (network != null)
					request.setSession(network.getSession());
				else
					request.setUserId(connector.domain.getUser().getSession());
				request.clearBody();
				request.setResponseListener(new ModifyResponseCallback(this));
				request.setErrorListener(new DeleteSiteRoleFailure(this));
				request.send();
			} catch (Exception e) {
				CasaLog.error("deleteSiteRole got:" + e, e);
				ResultCallback cb = callback;
				if (cb != null) cb.onResult(Result.ResultFailed, null);
			}
		} else {
			ResultCallback cb = callback;
			if (cb != null) cb.onResult(Result.ResultNoConnection, null);
		}
	}
}
