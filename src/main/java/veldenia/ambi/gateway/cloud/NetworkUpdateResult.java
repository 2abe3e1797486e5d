/*
 * Applies a successful network fetch to an existing Network2 and returns that network. On failure
 * it may mark the network as not found before forwarding the result with no parameter.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkStatus;
import veldenia.ambi.model.NetworkType;

import org.json.JSONObject;

class NetworkUpdateResult implements ResultCallback
{
    final CloudConnector connector;
    final ResultCallback callback;

    final Network2 network;

    NetworkUpdateResult(CloudConnector connector, Network2 network, ResultCallback callback)
    {
        this.connector = connector;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object parameter)
    {
        if (result == Result.ResultOk)
        {
            JSONObject json = (JSONObject)parameter;

            network.loadFromJson(json, true);

            if (callback != null) callback.onResult(Result.ResultOk, network);
        }
        else
        {
            // ResultNotFound always marks the network as not found; ResultNoConnection does so
            // only while the network's type is still unknown, so a known network keeps its status
            // when offline.
            if (result == Result.ResultNotFound ||
               (result == Result.ResultNoConnection && network.getType() == NetworkType.NetworkTypeUnknown))
            {
                network.setStatus(NetworkStatus.NetworkStatusNotFound);
            }

            if (callback != null) callback.onResult(result, null);
        }
    }
}
