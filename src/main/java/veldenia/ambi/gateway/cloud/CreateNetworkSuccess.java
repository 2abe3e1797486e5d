package veldenia.ambi.gateway.cloud;

import org.json.JSONObject;

import veldenia.ambi.model.Network2;

/**
 * The cloud answers a new network with its id, session and revision, which the network keeps.
 */
class CreateNetworkSuccess implements ResponseListener {
    final CloudConnector connector;
    final Network2 network;
    final ResultCallback callback;

    CreateNetworkSuccess(CloudConnector connector, Network2 network, ResultCallback callback) {
        this.connector = connector;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onResponse(int status, Object response) {
        if (response instanceof JSONObject) {
            JSONObject json = (JSONObject) response;
            network.setId(json.optString("id", network.getId()));
            network.setSessionValue(json.optString("session", network.getSession()));
            network.setRevision(json.optInt("revision", network.getRevision()));
            if (callback != null) callback.onResult(Result.ResultOk, json);
        } else if (callback != null) {
            callback.onResult(Result.ResultFailed, null);
        }
    }
}
