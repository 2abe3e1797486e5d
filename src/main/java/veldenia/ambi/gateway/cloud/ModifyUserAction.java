/*
 * Updates the user's cloud record with a PUT to user/<uuid>. The body is the user's JSON plus the
 * device name as token, and the user's session value goes in the user-id header. When offline it
 * reports ResultNoConnection, and a failure while building the request reports ResultFailed. The
 * connector's login-response handling deals with the reply, reached through ModifyUserSuccess.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.UserAccount;

import veldenia.ambi.util.CasaLog;

import java.net.URL;

import org.json.JSONObject;

class ModifyUserAction implements ConnectionAction
{
    final CloudConnector connector;
    final ResultCallback callback;
    final UserAccount user;

    ModifyUserAction(CloudConnector connector, UserAccount user, ResultCallback callback)
    {
        this.connector = connector;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void execute(boolean online)
    {
        if (!online)
        {
            if (callback != null) callback.onResult(Result.ResultNoConnection, null);
            return;
        }

        try
        {
            URL url = new URL(connector.baseUrl, "user/" + user.getUuid());

            CloudRequest request = new CloudRequest(url, connector);
            request.setMethod("PUT");
            // setUserId is called directly, so only the user-id header is sent: no session header
            // and no cookie.
            request.setUserId(user.getSession());

            JSONObject json = user.buildJson();

            json.put("token", connector.domain.getDeviceName());

            request.setJsonBody(json);
            request.setResponseListener(new ModifyUserSuccess(this));
            request.setErrorListener(new ModifyUserError(this));
            request.send();
        } catch (Exception e)
        {
            CasaLog.error("modifyUser got:" + e, e);
            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }
}
