/*
 * Handles the cloud connector's init reply for a Domain. A ResultOk reply whose data is a
 * JSONObject records the current time as the init time, applies the data to the domain, clears the
 * kept crash report, asks the UI to refresh and passes true to the listener. Any other reply
 * passes false, and a null listener is skipped in both cases.
 */
package veldenia.ambi.model;

import org.json.JSONObject;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.util.CasaLog;

class CloudInitCallback implements ResultCallback {
    final Domain domain;
    final ResultListener callback;

    CloudInitCallback(Domain domain, ResultListener callback) {
        this.domain = domain;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object data) {
        CasaLog.info("CloudConnector.init " + result + " data=" + data);

        if (result == Result.ResultOk && data instanceof JSONObject) {
            domain.setInitCalled(System.currentTimeMillis());
            domain.applyInitData((JSONObject)data);
            // The init carried the crash report, if one was kept: it is not sent again.
            domain.casa.clearCrashReport();
            domain.casa.getUi().refreshOnUiThread();

            if (callback != null) {
                callback.onResult(true);
            }
        }
        else if (callback != null) {
            callback.onResult(false);
        }
    }

}
