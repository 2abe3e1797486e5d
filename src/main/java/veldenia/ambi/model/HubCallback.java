/*
 * Result callback that reports the end of a hub request to the network, passing ResultNotFound on
 * as ResultOk and ignoring data.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class HubCallback implements ResultCallback {
    final Network2 network;

    HubCallback(Network2 network) {
        this.network = network;
    }

    @Override
    public void onResult(Result result, Object data) {
        Result res = (result == Result.ResultNotFound) ? Result.ResultOk : result;
        network.onHubRequestCompleted(res);
    }
}
