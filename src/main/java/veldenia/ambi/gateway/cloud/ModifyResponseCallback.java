/*
 * Success listener for a DeleteSiteRoleTask: if the changed user is the domain's current user, it
 * updates that user's own network or site role, then reports ResultOk with the response body.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.UiUtils;

class ModifyResponseCallback implements ResponseListener {

    ModifyResponseCallback(DeleteSiteRoleTask task_) {
        task = task_;
    }

    @Override
    public void onResponse(int status, Object body) {
        // Only the local user's record is refreshed here; whether the task has a network decides
        // network role versus site role.
        if (UiUtils.areEqual(task.userId, task.connector.domain.getUser().getUuid())) {
            if (task.network != null)
                task.connector.domain.getUser().updateNetworkRole(task.user);
            else
                task.connector.domain.getUser().updateSiteRole(task.user);
        }

        if (task.callback != null)
            task.callback.onResult(Result.ResultOk, body);
    }

    final DeleteSiteRoleTask task;
}
