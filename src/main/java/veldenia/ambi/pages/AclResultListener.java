/*
 * Takes the cloud's reply to an access-control delete and passes the result, not the attached
 * object, to AclDeleteResultRunnable through runOnUiThread.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class AclResultListener implements ResultCallback {
    final SitePrivilegesPage page;

    AclResultListener(SitePrivilegesPage sitePrivilegesPage) {
        this.page = sitePrivilegesPage;
    }

    @Override
    public void onResult(Result result, Object object) {
        this.page.getCasa().runOnUiThread(new AclDeleteResultRunnable(this, result));
    }
}
