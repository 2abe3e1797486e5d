package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;

/**
 * An unauthorized sync drops the network's session, so the next sync logs in again.
 */
class SyncNetworkErrorHandler implements ErrorListener {
    final CloudConnector connector;
    final Network2 network;
    final ResultCallback callback;

    SyncNetworkErrorHandler(CloudConnector connector, Network2 network, ResultCallback callback) {
        this.connector = connector;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onError(int status, String reason) {
        CasaLog.info("syncNetwork failed: network=" + network.getId() + " status=" + status + " error=" + reason);
        Result result = CloudConnector.statusToResult(status);
        if (result == Result.ResultUnauthorized) network.resetSession();
        if (callback != null) callback.onResult(result, null);
    }
}
