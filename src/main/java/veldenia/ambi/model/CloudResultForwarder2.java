/*
 * Callback that ignores the payload and passes every cloud result straight to the owning network's
 * onEndChanges.
 */
package veldenia.ambi.model;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class CloudResultForwarder2 implements ResultCallback {
	final Network2 network;
	CloudResultForwarder2(Network2 casa) {
		this.network = casa;
	}
	@Override
	public void onResult(Result result, Object data) {
		network.onEndChanges(result);
	}
}
