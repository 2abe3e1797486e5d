package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.UserAccount;
import veldenia.ambi.util.CasaLog;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request of CloudConnector.sendRequest. With useAuthHeader the given session, or else the
 * user's session, authenticates the request; without it a given value goes as token. The reply
 * must have the expected type; with no type only a 204 counts as success.
 */
class CloudRequest2 implements ConnectionAction, ResponseListener, ErrorListener {
    final CloudConnector connector;
    final String endpoint;
    final String auth;
    final boolean useAuthHeader;
    final String method;
    final JSONObject body;
    final CloudConnector.ResponseType responseType;
    final String logPrefix;
    final ResultCallback callback;

    CloudRequest2(CloudConnector connector, String endpoint, String auth, boolean useAuthHeader, String method, JSONObject body, CloudConnector.ResponseType responseType, String logPrefix, ResultCallback callback) {
        this.connector = connector;
        this.endpoint = endpoint;
        this.auth = auth;
        this.useAuthHeader = useAuthHeader;
        this.method = method;
        this.body = body;
        this.responseType = responseType;
        this.logPrefix = logPrefix;
        this.callback = callback;
    }

    @Override
    public void execute(boolean connectionOk) {
        if (!connectionOk) {
            if (callback != null) callback.onResult(Result.ResultNoConnection, null);
            return;
        }
        try {
            CloudRequest request = new CloudRequest(new URL(connector.baseUrl, endpoint), connector);
            request.setMethod(method);
            if (useAuthHeader) {
                UserAccount user = connector.domain.getUser();
                if (auth != null) {
                    request.setSession(auth);
                } else if (user != null) {
                    request.setUserId(user.getSession());
                }
            } else if (auth != null) {
                request.setToken(auth);
            }
            if (body != null) {
                request.setJsonBody(body);
            }
            request.setResponseListener(this);
            request.setErrorListener(this);
            request.send();
        } catch (Exception e) {
            CasaLog.error(logPrefix + e, e);
            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }

    @Override
    public void onResponse(int status, Object response) {
        CasaLog.info(logPrefix + status);
        if (responseType == null) {
            connector.notifyResult(status, callback);
            return;
        }
        Object value = null;
        switch (responseType) {
            case ByteArray:
                value = response instanceof String ? ((String) response).getBytes() : response instanceof byte[] ? response : null;
                break;
            case JsonObject:
                value = response instanceof JSONObject ? response : null;
                break;
            case JsonArray:
                value = response instanceof JSONArray ? response : null;
                break;
            case String:
                value = response instanceof byte[] ? new String((byte[]) response) : response instanceof String ? response : null;
                break;
        }
        if (callback != null) callback.onResult(value != null ? Result.ResultOk : Result.ResultFailed, value);
    }

    @Override
    public void onError(int status, String reason) {
        CasaLog.info(logPrefix + status + " " + reason);
        if (callback != null) callback.onResult(CloudConnector.statusToResult(status), reason);
    }
}
