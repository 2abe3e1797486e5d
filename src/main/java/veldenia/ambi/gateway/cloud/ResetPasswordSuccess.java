/*
 * Reports ResultOk with no parameter for any successful reset response; the response itself is
 * ignored.
 */
package veldenia.ambi.gateway.cloud;

class ResetPasswordSuccess implements ResponseListener
{
    final ResetPasswordAction owner;

    ResetPasswordSuccess(ResetPasswordAction owner)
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
