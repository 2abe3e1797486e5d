/*
 * Logs in with email and password by posting a JSON body to network/session once a connection is
 * available. The body carries the device name as token, the credentials, and the Bluetooth
 * adapter's name, or an empty string when there is no adapter. No session or user id is set on the
 * request; EmailLoginSuccess stores the per-network sessions that the response returns.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.CasaLog;

import java.net.URL;

import org.json.JSONObject;

class EmailLoginTask implements ConnectionAction {
	final CloudConnector connector;
	final String email;
	final String password;
	final ResultCallback callback;

	EmailLoginTask(CloudConnector connector, String email, String password, ResultCallback callback) {
		this.connector = connector;
		this.email = email;
		this.password = password;
		this.callback = callback;
	}

	@Override
	public void execute(boolean status) {
		if (status) {
			try {
				JSONObject login = new JSONObject();
				login.put("token", connector.domain.getDeviceName());
				login.put("email", email);
				login.put("password", password);
				login.put("deviceName", connector.bluetoothAdapter != null ? connector.bluetoothAdapter.getName() : "");
				URL url = new URL(connector.baseUrl, "network/session");
				CloudRequest request = new CloudRequest(url, connector);
				request.setMethod("POST");
				request.setJsonBody(login);
				request.setResponseListener(new EmailLoginSuccess(this));
				request.setErrorListener(new EmailLoginFailure(this));
				request.send();
			} catch (Exception e) {
				CasaLog.error("email login failed with " + e, e);
				ResultCallback cb = callback;
				if (cb != null) cb.onResult(Result.ResultFailed, null);
			}
		} else {
			// A false status reports ResultNoConnection without building any request.
			ResultCallback cb = callback;
			if (cb != null) cb.onResult(Result.ResultNoConnection, null);
		}
	}
}
