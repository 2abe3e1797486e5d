/*
 * Reports ResultOk with no parameter for any successful removal response, without looking at the
 * response body.
 */
package veldenia.ambi.gateway.cloud;

class RemoveUserSuccess implements ResponseListener
{
    final RemoveUserAction owner;

    RemoveUserSuccess(RemoveUserAction owner)
    {
        this.owner = owner;
    }

    @Override
    public void onResponse(int status, Object response)
    {
        if (owner.callback != null)
        {
            owner.callback.onResult(Result.ResultOk, null);
        }
    }
}
