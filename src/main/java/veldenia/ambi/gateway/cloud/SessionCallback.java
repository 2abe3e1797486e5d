package veldenia.ambi.gateway.cloud;

import org.json.JSONObject;

/**
 * Passes on the session of the account login, or fails when the reply has none.
 */
class SessionCallback implements ResultCallback {
    final CloudConnector connector;
    final ResultCallback callback;

    SessionCallback(CloudConnector connector, ResultCallback callback) {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object parameter) {
        String session = result == Result.ResultOk ? ((JSONObject) parameter).optString("session", null) : null;
        if (callback != null) callback.onResult(session != null ? Result.ResultOk : result == Result.ResultOk ? Result.ResultFailed : result, session);
    }
}
