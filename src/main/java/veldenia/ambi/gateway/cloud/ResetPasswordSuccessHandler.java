/*
 * After a successful reset-by-email response it logs the status, then chains into the connector's
 * loadDiagnostic with that status, handing the callback on.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.CasaLog;

class ResetPasswordSuccessHandler implements ResponseListener
{
    final CloudConnector connector;
    final ResultCallback callback;

    ResetPasswordSuccessHandler(CloudConnector connector, ResultCallback callback)
    {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onResponse(int status, Object response)
    {
        CasaLog.info("resetPasswordWithEmail ok, status=" + status);

        connector.loadDiagnostic(status, callback);
    }
}
