/*
 * Handles a fetched user record. On ResultOk it builds a UserAccount from the JSON, carries over
 * the password and session of the previously known user, stores it on the domain and reports the
 * domain's current user. Other results are forwarded unchanged.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.UserAccount;

import veldenia.ambi.util.CasaLog;

import org.json.JSONObject;

class GetUserResult implements ResultCallback
{
    final CloudConnector connector;
    final ResultCallback callback;
    final UserAccount user;

    GetUserResult(CloudConnector connector, UserAccount user, ResultCallback callback)
    {
        this.connector = connector;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object parameter)
    {
        if (result == Result.ResultOk)
        {
            JSONObject json = (JSONObject)parameter;

            CasaLog.info("getUser result=" + json);

            UserAccount user = UserAccount.fromJson(json, connector.domain);

            // If parsing yields no user, the domain keeps its old user, and that user is still
            // reported with ResultOk.
            if (user != null)
            {
                user.setPassword(this.user.getPassword());
                user.setSession(this.user.getSession());

                connector.domain.setUser(user);
            }

            if (callback != null) callback.onResult(Result.ResultOk, connector.domain.getUser());
        }
        else
        {
            if (callback != null) callback.onResult(result, parameter);
        }
    }
}
