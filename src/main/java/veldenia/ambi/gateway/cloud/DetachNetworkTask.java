/*
 * Detaches a network from its site with a DELETE to network/{id}/site, authenticated with the
 * network's session and sent with an empty body. DetachNetworkSuccess updates the local model and
 * DetachNetworkFailure maps errors. A false status gives ResultNoConnection, and an exception
 * while building or sending gives ResultFailed.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;

import java.net.URL;

class DetachNetworkTask implements ConnectionAction {
	final CloudConnector connector;
	final Network2 network;
	final ResultCallback callback;

	DetachNetworkTask(CloudConnector connector, Network2 network, ResultCallback callback) {
		this.connector = connector;
		this.network = network;
		this.callback = callback;
	}

	@Override
	public void execute(boolean status) {
		if (status) {
			try {
				URL url = new URL(connector.baseUrl, "network/" + network.getId() + "/site");
				CloudRequest request = new CloudRequest(url, connector);
				request.setMethod("DELETE");
				request.setSession(network.getSession());
				request.clearBody();
				request.setResponseListener(new DetachNetworkSuccess(this));
				request.setErrorListener(new DetachNetworkFailure(this));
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
