/*
 * Reports a failed user update to the action's callback by mapping its HTTP status through
 * statusToResult, dropping the server message.
 */
package veldenia.ambi.gateway.cloud;

class ModifyUserError implements ErrorListener
{
    final ModifyUserAction owner;

    ModifyUserError(ModifyUserAction owner)
    {
        this.owner = owner;
    }

    @Override
    public void onError(int status, String message)
    {
        if (owner.callback != null)
        {
            owner.callback.onResult(CloudConnector.statusToResult(status), null);
        }
    }
}
