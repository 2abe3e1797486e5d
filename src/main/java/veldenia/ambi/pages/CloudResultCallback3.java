/*
 * Handles a cloud result for a UnitGridPage by giving a RefreshRunnable3, built with this
 * callback, to the page's Casa to run.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class CloudResultCallback3 implements ResultCallback {

    final UnitGridPage owner;

    CloudResultCallback3(UnitGridPage owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Result result, Object arg) {
        // Any other result does nothing.
        if (result == Result.ResultOk) {
            // Run on UI thread
            owner.getCasa().runOnUiThread(new RefreshRunnable3(this));
        }
    }
}
