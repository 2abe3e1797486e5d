/*
 * Receives a sync result for a network: it clears the network's forceResolve flag first, then
 * passes the result to handleSyncResult.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class NetworkCallback implements ResultCallback {
    final Network2 network;

    NetworkCallback(Network2 network) {
        this.network = network;
    }

    public void onResult(Result result, Object obj) {
        this.network.forceResolve = false;
        this.network.handleSyncResult(result);
    }
}
