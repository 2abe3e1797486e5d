/*
 * Completes an image upload. The response, cast to String, becomes the image's key, and the
 * callback, if set, gets ResultOk with the image. The status code is not read.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.ControlImage;
import veldenia.ambi.util.CasaLog;

class UploadImageSuccess implements ResponseListener {
	final ControlImage image;
	final ResultCallback callback;
	final CloudConnector connector;

	UploadImageSuccess(CloudConnector connector, ControlImage image, ResultCallback callback) {
		this.connector = connector;
		this.image = image;
		this.callback = callback;
	}

	@Override
	public void onResponse(int statusCode, Object response) {
		CasaLog.info("uploaded image " + image);
		image.setKey((String) response);
		ResultCallback cb = callback;
		if (cb != null) cb.onResult(Result.ResultOk, image);
	}
}
