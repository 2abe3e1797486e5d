/*
 * Posts a new site to the cloud when a connection is available. It needs the current user's
 * session: with no user or no session, it reports ResultForbidden without sending anything.
 * Otherwise it sends the site's JSON to the site endpoint, and CreateSiteSuccess or
 * CreateSiteFailure finishes the call. Exceptions while building or sending give ResultFailed, and
 * a false status gives ResultNoConnection.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.Site;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.util.CasaLog;

import java.net.URL;

import org.json.JSONObject;

class CreateSiteTask implements ConnectionAction {
	final CloudConnector connector;
	final ResultCallback callback;
	final Site site;

	CreateSiteTask(CloudConnector connector, ResultCallback callback, Site site) {
		this.connector = connector;
		this.callback = callback;
		this.site = site;
	}

	@Override
	public void execute(boolean status) {
		if (status) {
			String authId;
			UserAccount account = connector.domain.getUser();
			if (account != null) {
				authId = account.getSession();
			} else {
				authId = null;
			}
			// This check sits before the try, so a missing login never builds a request.
			if (authId == null) {
				ResultCallback cb = callback;
				if (cb != null) cb.onResult(Result.ResultForbidden, null);
				return;
			}
			try {
				URL url = new URL(connector.baseUrl, "site");
				CloudRequest request = new CloudRequest(url, connector);
				request.setMethod("POST");
				request.setUserId(authId);
				JSONObject json = site.toJson();
				request.setJsonBody(json);
				request.setResponseListener(new CreateSiteSuccess(this));
				request.setErrorListener(new CreateSiteFailure(this));
				request.send();
			} catch (Exception e) {
				CasaLog.error("createSite failed with " + e, e);
				ResultCallback cb = callback;
				if (cb != null) cb.onResult(Result.ResultFailed, null);
			}
		} else {
			ResultCallback cb = callback;
			if (cb != null) cb.onResult(Result.ResultNoConnection, null);
		}
	}
}
