package veldenia.ambi.gateway.cloud;

/**
 * Ends the init request: a reply clears the pending state, so a later failure shows the
 * no-network dialog again, and is passed on.
 */
class OnlineStateCallback implements ResultCallback {
    final CloudConnector connector;
    final ResultCallback callback;

    OnlineStateCallback(CloudConnector connector, ResultCallback callback) {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object parameter) {
        connector.requestPending = false;
        if (callback != null) callback.onResult(result, parameter);
    }
}
