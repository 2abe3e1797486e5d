/*
 * Reports any failed login to the callback as ResultFailed, ignoring both the HTTP status and the
 * message.
 */
package veldenia.ambi.gateway.cloud;

class LoginUserError implements ErrorListener
{
    final LoginUserAction owner;

    LoginUserError(LoginUserAction owner)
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
