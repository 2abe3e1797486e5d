/*
 * Receives cloud save results, which may arrive off the UI thread, and hands the result and data
 * to a CloudSaveRunnable on the activity's UI thread; that runnable reads this callback's site and
 * page fields.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.model.Site;

/**
 * Callback for the cloud save operations.
 */
class SceneSaveCallback implements ResultCallback {
    final Site model;
    final SiteListPage owner;

    SceneSaveCallback(SiteListPage owner, Site site) {
        this.owner = owner;
        this.model = site;
    }

    @Override
    public void onResult(Result result, Object data) {
        this.owner.getActivity().runOnUiThread(new CloudSaveRunnable(this, result, data));
    }
}
