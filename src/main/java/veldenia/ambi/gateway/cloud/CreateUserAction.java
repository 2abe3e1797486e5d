/*
 * Creates a cloud user account once connectivity is known. When offline it reports
 * ResultNoConnection at once. When online it POSTs the user's JSON to the user path, resolved
 * against the connector's base URL. The outcome returns to the caller's callback through listener
 * objects that hold this action as their owner.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.UserAccount;

import veldenia.ambi.util.CasaLog;

import java.net.URL;

class CreateUserAction implements ConnectionAction
{
    final CloudConnector connector;
    final ResultCallback callback;
    final UserAccount user;

    CreateUserAction(CloudConnector connector, UserAccount user, ResultCallback callback)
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
            URL url = new URL(connector.baseUrl, "user");

            CloudRequest request = new CloudRequest(url, connector);
            request.setMethod("POST");
            request.setJsonBody(user.buildJson());
            // The success listener is UploadImageResponse, given this action as owner.
            request.setResponseListener(new UploadImageResponse(this));
            request.setErrorListener(new CreateUserError(this));
            request.send();
        }
        catch (Exception e)
        {
            CasaLog.error("createUser got:" + e, e);
            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }
}
