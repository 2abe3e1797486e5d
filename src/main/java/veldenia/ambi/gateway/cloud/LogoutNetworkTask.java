package veldenia.ambi.gateway.cloud;

import java.net.URL;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;

/**
 * Ends the network's cloud session.
 */
class LogoutNetworkTask implements ConnectionAction {
    final CloudConnector connector;
    final Network2 network;
    final ResultCallback callback;

    LogoutNetworkTask(CloudConnector connector, Network2 network, ResultCallback callback) {
        this.connector = connector;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void execute(boolean connected) {
        if (!connected) {
            if (callback != null) callback.onResult(Result.ResultNoConnection, null);
            return;
        }
        try {
            CloudRequest request = new CloudRequest(new URL(connector.baseUrl, "network/" + network.getId() + "/session"), connector);
            request.setMethod("DELETE");
            request.setSession(network.getSession());
            request.clearBody();
            request.setResponseListener(new NoContentCallback(connector, callback));
            request.setErrorListener(new FailureCallback(connector, callback));
            request.send();
        } catch (Exception e) {
            CasaLog.error("logoutNetwork got:" + e, e);
            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }
}
