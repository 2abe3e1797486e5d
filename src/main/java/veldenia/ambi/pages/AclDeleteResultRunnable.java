/*
 * Runs on the UI thread after an access-control delete. Success reloads the page's access-control
 * list with an empty argument, and any other result shows the delete-failed message.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.regent.R;

class AclDeleteResultRunnable implements Runnable {
    final AclResultListener owner;
    final Result result;

    AclDeleteResultRunnable(AclResultListener aclResultListener, Result result) {
        this.owner = aclResultListener;
        this.result = result;
    }

    @Override
    public void run() {
        if (this.result == Result.ResultOk) {
            this.owner.page.loadAccessControls("");
            return;
        }
        this.owner.page.showErrorMessage(R.string.site_acl_delete_failed);
    }
}
