/*
 * Receives the result of the cloud site call started by RenameClickListener and passes it, with
 * this callback, to a SiteDeleteResult that runs on the UI thread.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class CloudResultCallback2 implements ResultCallback {
    final RenameClickListener dialog;

    CloudResultCallback2(RenameClickListener dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onResult(Result result, Object object) {
        this.dialog.page.getCasa().runOnUiThread(new SiteDeleteResult(this, result));
    }

}
