/*
 * Reports any failed account removal as ResultFailed, whatever the HTTP status or server message.
 */
package veldenia.ambi.gateway.cloud;

class RemoveUserError implements ErrorListener
{
    final RemoveUserAction owner;

    RemoveUserError(RemoveUserAction owner)
    {
        this.owner = owner;
    }

    @Override
    public void onError(int status, String message)
    {
        if (owner.callback != null)
        {
            owner.callback.onResult(Result.ResultFailed, null);
        }
    }
}
