/*
 * Receives a cloud result on any thread and hands it, with this callback, to a DeleteNetworkTask
 * run on the activity's UI thread; the data argument is not passed on.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

/**
 * Cloud callback that passes the result on to the UI thread.
 */
class CloudViewCallback implements ResultCallback {
    final NetworkListPage fragment;
    final View view;

    CloudViewCallback(NetworkListPage fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onResult(Result res, Object data) {
        this.fragment.getCasa().runOnUiThread(new DeleteNetworkTask(this, res));
    }
}
