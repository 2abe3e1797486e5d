/*
 * Each result is wrapped, together with this callback, in a FeedbackSendTask and posted to the UI
 * thread of the owning page's activity.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

/**
 * Passes cloud results on to the UI thread.
 */
class CloudUiCallback implements ResultCallback {

    final FeedbackPage owner;

    CloudUiCallback(FeedbackPage owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(final Result result, Object context) {
        owner.getActivity().runOnUiThread(new FeedbackSendTask(this, result));
    }

}
