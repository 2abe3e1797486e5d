/*
 * Carries a cloud signature result back into SignatureAuth. A ResultOk result holding a byte array
 * is sent with the saved action state, and any other result or payload fails that action.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import veldenia.ambi.gateway.bluetooth.DeviceAction;
import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.gateway.cloud.ResultCallback;

class SignatureCallback implements ResultCallback
{
	final SignatureAuth outer;
	final DeviceAction state;

	SignatureCallback(SignatureAuth outer, DeviceAction state)
	{
		this.outer = outer;
		this.state = state;
	}

	@Override
	public void onResult(Result result, Object object) {
		if ((result == Result.ResultOk) && (object instanceof byte[]) ) {
			outer.sendSignature(state, (byte[]) object);
		}
		else {
			outer.fail(state);
		}
	}
}
