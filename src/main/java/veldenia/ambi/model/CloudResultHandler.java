/*
 * Cloud result callback that applies a successful JSON object payload to the network through
 * cloudUpdate, then reports the result to onEndChanges whatever it was.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

import org.json.JSONObject;

class CloudResultHandler implements ResultCallback {
	final Network2 network;
	CloudResultHandler(Network2 network) {
		this.network = network;
	}
	@Override
	public void onResult(Result result, Object data) {
		if (result == Result.ResultOk && data instanceof JSONObject) {
			network.cloudUpdate((JSONObject)data);
		}
		network.onEndChanges(result);
	}
}
