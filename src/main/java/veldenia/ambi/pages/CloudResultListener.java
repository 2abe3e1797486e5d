/*
 * Posts a page refresh to the UI thread only when a cloud call reports ResultOk; other results and
 * the returned object are ignored.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class CloudResultListener implements ResultCallback {
    final SiteListPage owner;

    CloudResultListener(SiteListPage owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Result result, Object obj) {
        if (result == Result.ResultOk) {
            owner.getActivity().runOnUiThread(new PageRefreshRunnable(this));
        }
    }
}
