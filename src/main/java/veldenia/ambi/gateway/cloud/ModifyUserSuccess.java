/*
 * Passes a successful user-update response, together with the user and the callback, to the
 * connector's shared login-response handling.
 */
package veldenia.ambi.gateway.cloud;

class ModifyUserSuccess implements ResponseListener
{
    final ModifyUserAction owner;

    ModifyUserSuccess(ModifyUserAction owner)
    {
        this.owner = owner;
    }

    @Override
    public void onResponse(int status, Object response)
    {
        owner.connector.handleLoginResponse(response, owner.user, owner.callback);
    }
}
