/*
 * Logs a failed image upload with its status and server message, then reports the status mapped
 * through statusToResult to the callback, with the message as parameter.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.ControlImage;

import veldenia.ambi.util.CasaLog;

class ImageUploadError implements ErrorListener
{
    final CloudConnector connector;
    final ResultCallback callback;
    final ControlImage image;

    ImageUploadError(CloudConnector connector, ControlImage image, ResultCallback callback)
    {
        this.connector = connector;
        this.image = image;
        this.callback = callback;
    }

    @Override
    public void onError(int status, String message)
    {
        CasaLog.info("failed upload image " + image + " status=" + status + " error=" + message);

        if (callback != null)
        {
            callback.onResult(CloudConnector.statusToResult(status), message);
        }
    }
}
