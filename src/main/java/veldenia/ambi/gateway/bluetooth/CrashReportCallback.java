/*
 * Handles the cloud's reply to a crash report upload and logs the result. On ResultOk it posts a
 * CallbackRunner to the connector's callback handler 200 ms later, which clears the report on the
 * device. Any other result reports false to the original listener straight away.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.util.CasaLog;

class CrashReportCallback implements ResultCallback {
    final ReportCallback parent;

    CrashReportCallback(ReportCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(Result result, Object data) {
        CasaLog.info(this + " crash report sent " + result);
        if (result == Result.ResultOk) {
            parent.connector.callbackHandler.postDelayed(new CallbackRunner(this), 200L);
        } else {
            parent.callback.onResult(false);
        }

    }
}
