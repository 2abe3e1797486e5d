/*
 * Error listener for a SiteRoleModifier request that turns the HTTP status into a Result via
 * CloudConnector.statusToResult and hands it to the modifier's callback, if any.
 */
package veldenia.ambi.gateway.cloud;

class RoleFailureCallback implements ErrorListener {

    RoleFailureCallback(SiteRoleModifier parent_) {
        modifier = parent_;
    }

    @Override
    public void onError(int status, String error) {
        ResultCallback callback = modifier.callback;
        if (callback != null)
            callback.onResult(CloudConnector.statusToResult(status), null);
    }

    final SiteRoleModifier modifier;
}
