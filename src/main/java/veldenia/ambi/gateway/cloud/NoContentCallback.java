package veldenia.ambi.gateway.cloud;

/**
 * Any success reply reports ResultOk without data.
 */
class NoContentCallback implements ResponseListener {
    final CloudConnector connector;
    final ResultCallback callback;

    NoContentCallback(CloudConnector connector, ResultCallback callback) {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onResponse(int status, Object response) {
        if (callback != null) callback.onResult(Result.ResultOk, null);
    }
}
