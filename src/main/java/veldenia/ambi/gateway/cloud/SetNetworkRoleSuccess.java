package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.UserAccount;

/**
 * A changed role of the logged-in user is applied to the local access entry too.
 */
class SetNetworkRoleSuccess implements ResponseListener {
    final SiteRoleModifier modifier;

    SetNetworkRoleSuccess(SiteRoleModifier modifier) {
        this.modifier = modifier;
    }

    @Override
    public void onResponse(int status, Object response) {
        UserAccount user = modifier.connector.domain.getUser();
        if (user != null && modifier.email != null && modifier.email.equals(user.getEmail())) {
            modifier.site.setRole(modifier.role);
        }
        if (modifier.callback != null) modifier.callback.onResult(Result.ResultOk, response);
    }
}
