/*
 * Sends the PUT request that attaches a network to a site, once the connector reports whether a
 * connection is available. A true status builds the request, authenticated with the network's
 * session and with the device name as token, and binds AttachNetworkSuccess and
 * AttachNetworkFailure back to this task. A false status reports ResultNoConnection, and an
 * exception while building or sending reports ResultFailed.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Site;
import veldenia.ambi.util.CasaLog;

import java.net.URL;

class AttachNetworkTask implements ConnectionAction {
	final CloudConnector connector;
	final Network2 network;
	final Site site;
	final ResultCallback callback;

	AttachNetworkTask(CloudConnector connector, Network2 network, Site site, ResultCallback callback) {
		this.connector = connector;
		this.network = network;
		this.site = site;
		this.callback = callback;
	}

	@Override
	public void execute(boolean status) {
		if (status) {
			try {
				// The path is resolved against baseUrl. If the base path ends in a slash,
				// network/{id}/site/{siteId} is appended to it; without the slash, its last
				// segment is replaced.
				URL url = new URL(connector.baseUrl, "network/" + network.getId() + "/site/" + site.getSiteId());
				CloudRequest request = new CloudRequest(url, connector);
				request.setMethod("PUT");
				request.setSession(network.getSession());
				request.setToken(connector.domain.getDeviceName());
				request.clearBody();
				request.setResponseListener(new AttachNetworkSuccess(this));
				request.setErrorListener(new AttachNetworkFailure(this));
				request.send();
			} catch (Exception e) {
				CasaLog.error("attachNetwork got:" + e, e);
				ResultCallback cb = callback;
				if (cb != null) cb.onResult(Result.ResultFailed, null);
			}
		} else {
			ResultCallback cb = callback;
			if (cb != null) cb.onResult(Result.ResultNoConnection, null);
		}
	}
}
