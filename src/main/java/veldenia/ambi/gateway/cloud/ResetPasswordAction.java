/*
 * Asks the cloud to reset a password once the connection is up, by POSTing only the email to
 * user/reset. When offline it gives ResultNoConnection, and a failure while building the request
 * gives ResultFailed. ResetPasswordSuccess and ResetPasswordError report the outcome, without
 * passing on any response data.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.CasaLog;

import java.net.URL;

import org.json.JSONObject;

class ResetPasswordAction implements ConnectionAction
{
    final CloudConnector connector;
    final ResultCallback callback;
    final String email;

    ResetPasswordAction(CloudConnector connector, String email, ResultCallback callback)
    {
        this.connector = connector;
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
            URL url = new URL(connector.baseUrl, "user/reset");

            CloudRequest request = new CloudRequest(url, connector);
            request.setMethod("POST");

            JSONObject json = new JSONObject();
            json.put("email", email);

            request.setJsonBody(json);
            request.setResponseListener(new ResetPasswordSuccess(this));
            request.setErrorListener(new ResetPasswordError(this));
            request.send();
        }
        catch (Exception e)
        {
            CasaLog.error("resetUserPassword got:" + e, e);

            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }
}
