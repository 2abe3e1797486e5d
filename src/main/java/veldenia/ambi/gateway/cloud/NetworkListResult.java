/*
 * Converts a successful network-list response into Network2 objects, each created by the domain
 * and loaded from one JSON entry, then hands the list to the callback. Failures are forwarded with
 * a null parameter instead of the original one.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.Network2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class NetworkListResult implements ResultCallback
{
    final CloudConnector connector;
    final ResultCallback callback;

    NetworkListResult(CloudConnector connector, ResultCallback callback)
    {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object parameter)
    {
        if (result == Result.ResultOk)
        {
            JSONArray networks = (JSONArray)parameter;
            ArrayList list = new ArrayList();

            for (int i = 0; i < networks.length(); i++)
            {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array; an empty array gives an empty list.
                JSONObject networkJson = networks.optJSONObject(i);

                if (networkJson != null)
                {
                    Network2 network = connector.domain.createNetwork();

                    network.loadFromJson(networkJson, false);
                    list.add(network);
                }
            }

            if (callback != null) callback.onResult(Result.ResultOk, list);
        }
        else
        {
            if (callback != null) callback.onResult(result, null);
        }
    }
}
