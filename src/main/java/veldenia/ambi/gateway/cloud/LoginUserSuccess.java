/*
 * Turns a successful login response into the domain's user. A JSON object either updates the
 * existing user or creates a new one from scratch. The entered password is then stored on that
 * user, and the callback gets ResultOk with it. Any response that is not an object is reported as
 * ResultFailed.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.UserAccount;

import org.json.JSONObject;

class LoginUserSuccess implements ResponseListener
{
    final LoginUserAction owner;

    LoginUserSuccess(LoginUserAction owner)
    {
        this.owner = owner;
    }

    @Override
    public void onResponse(int status, Object response)
    {
        if (response instanceof JSONObject)
        {
            JSONObject result = (JSONObject)response;
            UserAccount user = owner.connector.domain.getUser();

            if (user == null)
            {
                user = UserAccount.fromJson(result, owner.connector.domain);
            }
            else
            {
                user.readFields(result);
            }

            user.setPassword(owner.password);

            owner.connector.domain.setUser(user);

            if (owner.callback != null) owner.callback.onResult(Result.ResultOk, user);
        }
        else
        {
            if (owner.callback != null) owner.callback.onResult(Result.ResultFailed, null);
        }
    }
}
