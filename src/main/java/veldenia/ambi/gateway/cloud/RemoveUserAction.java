/*
 * Deletes the user's cloud account with a DELETE to user/<uuid>. The JSON body carries the
 * password and the device name as token, and the user's session value goes in the user-id header.
 * When offline it reports ResultNoConnection, and errors while building the request give
 * ResultFailed.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.UserAccount;

import veldenia.ambi.util.CasaLog;

import java.net.URL;

import org.json.JSONObject;

class RemoveUserAction implements ConnectionAction
{
    final CloudConnector connector;
    final ResultCallback callback;
    final UserAccount user;
    final String password;

    RemoveUserAction(CloudConnector connector, UserAccount user, String password, ResultCallback callback)
    {
        this.connector = connector;
        this.user = user;
        this.password = password;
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
            request.setUserId(user.getSession());
            // This DELETE still carries a body, because setJsonBody makes execute write it with a
            // fixed length.
            request.setMethod("DELETE");

            JSONObject json = new JSONObject();
            json.put("password", password);
            json.put("token", connector.domain.getDeviceName());

            request.setJsonBody(json);
            request.setResponseListener(new RemoveUserSuccess(this));
            request.setErrorListener(new RemoveUserError(this));
            request.send();
        }
        catch (Exception e)
        {
            CasaLog.error("removeUser got:" + e, e);
            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }
}
