/*
 * Applies a stored cloud result on the thread that runs it: on ResultOk it refreshes diagnostics
 * from the response and then calls selectNetwork with a null network and true; any other result
 * reopens the admin login dialog with a not-found message.
 */
package veldenia.ambi.pages;

import org.json.JSONObject;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.model.Network2;

class ResultRunnable implements Runnable {

    final Object response;
    final Result result;
    final CloudResponseHandler owner;

    ResultRunnable(CloudResponseHandler cloudResponseHandler, Result result, Object response) {
        this.owner = cloudResponseHandler;
        this.result = result;
        this.response = response;
    }

    @Override
    public void run() {

        if (result == Result.ResultOk) {
            // The cast requires a ResultOk response to be a JSONObject, or run throws
            // ClassCastException.
            owner.page.getCasa().refreshDiagnostics((JSONObject) response);
            owner.page.getCasa().getUi().selectNetwork((Network2) null, true);
        } else {
            owner.page.showAdminLoginDialog("Not found or access denied.");
        }
    }
}
