/*
 * Error listener for a network login request: it logs the network id, HTTP status and error text,
 * then maps the status through CloudConnector.statusToResult for the caller.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;

class LoginFailureCallback implements ErrorListener {
    LoginFailureCallback(CloudConnector connector, Network2 network, ResultCallback callback) {
        this.connector = connector;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onError(int status, String error) {
        CasaLog.info("Login failed: network=" + network.getId() + " status=" + status + " error=" + error);
        // The callback is optional; with none the failure is only logged, and no body is ever
        // passed on.
        if (callback != null)
            callback.onResult(CloudConnector.statusToResult(status), null);
    }

    final CloudConnector connector;
    final ResultCallback callback;
    final Network2 network;
}
