/*
 * Logs a failed reset-by-email request with its status and message, then passes the status mapped
 * by statusToResult to the callback, with the message as parameter.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.CasaLog;

class ResetPasswordErrorHandler implements ErrorListener
{
    final CloudConnector connector;
    final ResultCallback callback;

    ResetPasswordErrorHandler(CloudConnector connector, ResultCallback callback)
    {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onError(int status, String message)
    {
        CasaLog.info("resetPasswordWithEmail failed, status=" + status + " error=" + message);

        if (callback != null)
        {
            callback.onResult(CloudConnector.statusToResult(status), message);
        }
    }
}
