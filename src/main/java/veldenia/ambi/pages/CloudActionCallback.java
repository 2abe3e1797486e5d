/*
 * Receives a cloud result and hands it, with this callback, to a ResultOkTask posted on the UI
 * thread of the owner's activity.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Site;

class CloudActionCallback implements ResultCallback {
    final UnitView owner;
    final Site target;
    final Network2 item;

    CloudActionCallback(UnitView owner, Site target, Network2 item) {
        this.owner = owner;
        this.target = target;
        this.item = item;
    }

    @Override
    public void onResult(Result result, Object data) {
        // The data argument is dropped; only the result and this callback's fields reach the task.
        owner.getCasa().runOnUiThread(new ResultOkTask(this, result));
    }
}
