package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;

class CreateNetworkFailure implements ErrorListener {
    final CloudConnector connector;
    final Network2 network;
    final ResultCallback callback;

    CreateNetworkFailure(CloudConnector connector, Network2 network, ResultCallback callback) {
        this.connector = connector;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onError(int status, String reason) {
        CasaLog.info("createNetwork failed: network=" + network + " status=" + status + " error=" + reason);
        if (callback != null) callback.onResult(CloudConnector.statusToResult(status), null);
    }
}
