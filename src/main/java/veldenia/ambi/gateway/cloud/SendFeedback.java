package veldenia.ambi.gateway.cloud;

import java.net.URL;

import org.json.JSONObject;

import veldenia.ambi.util.CasaLog;

/**
 * Posts the feedback; the reply is passed on as it comes.
 */
class SendFeedback implements ConnectionAction, ResponseListener {
    final CloudConnector connector;
    final JSONObject json;
    final ResultCallback callback;

    SendFeedback(CloudConnector connector, JSONObject json, ResultCallback callback) {
        this.connector = connector;
        this.json = json;
        this.callback = callback;
    }

    @Override
    public void execute(boolean connected) {
        if (!connected) {
            if (callback != null) callback.onResult(Result.ResultNoConnection, null);
            return;
        }
        try {
            CloudRequest request = new CloudRequest(new URL(connector.baseUrl, "feedback"), connector);
            request.setMethod("POST");
            request.setJsonBody(json);
            request.setResponseListener(this);
            request.setErrorListener(new FailureCallback(connector, callback));
            request.send();
        } catch (Exception e) {
            CasaLog.error("sendFeedback got:" + e, e);
            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }

    @Override
    public void onResponse(int status, Object response) {
        if (callback != null) callback.onResult(Result.ResultOk, response);
    }
}
