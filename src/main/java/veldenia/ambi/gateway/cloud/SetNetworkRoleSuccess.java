package veldenia.ambi.gateway.cloud;

/**
 * The changed role is applied to the local access entry that was changed too.
 */
class SetNetworkRoleSuccess implements ResponseListener {
    final SiteRoleModifier modifier;

    SetNetworkRoleSuccess(SiteRoleModifier modifier) {
        this.modifier = modifier;
    }

    @Override
    public void onResponse(int status, Object response) {
        modifier.site.setRole(modifier.role);
        if (modifier.callback != null) modifier.callback.onResult(Result.ResultOk, response);
    }
}
