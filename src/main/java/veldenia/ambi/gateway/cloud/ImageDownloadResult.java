/*
 * Finishes an image download. On ResultOk the byte payload is decrypted with the visitor key of
 * the image's network and saved to the image, and the image goes back to the callback. A payload
 * that is not bytes, is empty or fails to decrypt yields ResultFailed; other results pass through
 * unchanged.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.ControlImage;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class ImageDownloadResult implements ResultCallback
{
    final CloudConnector connector;
    final ResultCallback callback;
    final ControlImage image;

    ImageDownloadResult(CloudConnector connector, ControlImage image, ResultCallback callback)
    {
        this.connector = connector;
        this.image = image;
        this.callback = callback;
    }

    @Override
    public void onResult(Result result, Object parameter)
    {
        if (result == Result.ResultOk)
        {
            CasaLog.info("downloaded image " + image);

            // A payload of any other type is treated like an empty download.
            byte[] encrypted = parameter instanceof byte[] ? (byte[])parameter : null;
            // decrypt is skipped for an empty array, and a null result from it is what marks a
            // failed decryption below.
            byte[] content = encrypted != null && encrypted.length > 0 ? UiUtils.decrypt(encrypted, image.getNetwork().getVisitorKey()) : null;

            if (content != null)
            {
                image.saveBytes(content);

                if (callback != null) callback.onResult(Result.ResultOk, image);
            }
            else
            {
                CasaLog.info("failed to decrypt downloaded image " + image);

                if (callback != null) callback.onResult(Result.ResultFailed, null);
            }
        }
        else
        {
            if (callback != null) callback.onResult(result, parameter);
        }
    }
}
