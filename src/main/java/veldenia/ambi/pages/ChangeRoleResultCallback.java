/*
 * Receives a cloud call's result and, only when it is ResultOk, posts an UpdateRunnable holding
 * this callback to the owner's UI thread; any other result and the response object are ignored.
 */
package veldenia.ambi.pages;

class ChangeRoleResultCallback implements veldenia.ambi.gateway.cloud.ResultCallback {

    final ChangeRolePage owner;

    ChangeRoleResultCallback(ChangeRolePage owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(veldenia.ambi.gateway.cloud.Result r, Object response) {
        if (r == veldenia.ambi.gateway.cloud.Result.ResultOk) {
            owner.getCasa().runOnUiThread(new UpdateRunnable(this));
        }
    }
}
