/*
 * Finishes a cloud delete started from the user privileges page. It logs the result, removes the
 * page from navigation, and shows the given error message if the delete failed.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;
import veldenia.ambi.util.CasaLog;

class DeleteResultCallback implements ResultCallback {
    DeleteResultCallback(UserPrivilegesPage owner, int errorCode) {
        this.owner = owner;
        this.errorCode = errorCode;
    }
    @Override
    public void onResult(Result r, Object data) {
        CasaLog.info(owner + " delete result=" + r);
        owner.removeFromNavigation();
        // An error code of -1 means no message applies, so a failure is then silent.
        if (r != Result.ResultOk && errorCode != -1) {
            owner.showDeleteError(errorCode);
        }
    }
    final int errorCode;
    final UserPrivilegesPage owner;
}
