package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.UiUtils;

/**
 * Turns a key the cloud sends as a hex string into its bytes.
 */
class StringResultCallback implements ResultCallback {
    final CloudConnector connector;
    final ResultCallback callback;

    StringResultCallback(CloudConnector connector, ResultCallback callback) {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object parameter) {
        if (callback == null) return;
        if (result == Result.ResultOk && parameter instanceof String) {
            callback.onResult(result, UiUtils.hexToBytes(((String) parameter).trim()));
        } else {
            callback.onResult(result == Result.ResultOk ? Result.ResultFailed : result, null);
        }
    }
}
