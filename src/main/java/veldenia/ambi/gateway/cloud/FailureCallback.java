package veldenia.ambi.gateway.cloud;

/**
 * Maps the failed status through statusToResult.
 */
class FailureCallback implements ErrorListener {
    final CloudConnector connector;
    final ResultCallback callback;

    FailureCallback(CloudConnector connector, ResultCallback callback) {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onError(int status, String reason) {
        if (callback != null) callback.onResult(CloudConnector.statusToResult(status), reason);
    }
}
