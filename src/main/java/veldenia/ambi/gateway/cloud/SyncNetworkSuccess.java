/*
 * Checks a network sync response. A JSON object is logged as success and passed to the callback
 * with ResultOk. Any other response type is logged with its value and reported as ResultFailed
 * with no parameter.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.CasaLog;

import org.json.JSONObject;

class SyncNetworkSuccess implements ResponseListener
{
    final CloudConnector connector;
    final ResultCallback callback;

    SyncNetworkSuccess(CloudConnector connector, ResultCallback callback)
    {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onResponse(int status, Object response)
    {
        if (response instanceof JSONObject)
        {
            CasaLog.info("syncNetwork ok");

            if (callback != null) callback.onResult(Result.ResultOk, response);
        }
        else
        {
            CasaLog.info("syncNetwork failed, wrong data " + response);

            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }
}
