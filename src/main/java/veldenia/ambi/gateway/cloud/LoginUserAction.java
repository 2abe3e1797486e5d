/*
 * Logs a user in once the connection is known to be up, by POSTing the email, the password and the
 * domain's device name as token to user/login. When offline it reports ResultNoConnection without
 * making a request, and errors while building the request are reported as ResultFailed.
 * LoginUserSuccess and LoginUserError, which hold this action, complete the callback.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.CasaLog;

import java.net.URL;

import org.json.JSONObject;

class LoginUserAction implements ConnectionAction
{
    final CloudConnector connector;
    final ResultCallback callback;
    final String password;
    final String email;

    LoginUserAction(CloudConnector connector, String password, String email, ResultCallback callback)
    {
        this.connector = connector;
        this.password = password;
        this.email = email;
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
            // The relative path is resolved against baseUrl, so it only lands below the base path
            // when that URL ends with a slash.
            URL url = new URL(connector.baseUrl, "user/login");

            CloudRequest request = new CloudRequest(url, connector);
            request.setMethod("POST");

            JSONObject json = new JSONObject();
            json.put("password", password);
            json.put("email", email);
            json.put("token", connector.domain.getDeviceName());

            request.setJsonBody(json);
            request.setResponseListener(new LoginUserSuccess(this));
            request.setErrorListener(new LoginUserError(this));
            request.send();
        }
        catch (Exception e)
        {
            CasaLog.error("loginUser got:" + e, e);
            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }
}
