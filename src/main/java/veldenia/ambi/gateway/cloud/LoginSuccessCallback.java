/*
 * Response listener for a network login: it copies the session, key id and access role from the
 * JSON reply into the Network2, logs them with the session masked, and reports ResultOk.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;

import org.json.JSONObject;

class LoginSuccessCallback implements ResponseListener {
    LoginSuccessCallback(CloudConnector connector, Network2 network, ResultCallback callback) {
        this.connector = connector;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onResponse(int code, Object body) {
        // A body that is not a JSON object is ignored and the callback is not called at all.
        if (body instanceof JSONObject) {
            JSONObject data = (JSONObject) body;
            // A missing session key yields null here rather than an empty string.
            String session = data.optString("session", null);
            network.setSessionValue(session);
            // A missing keyID becomes 0.
            network.setKeyId(data.optInt("keyID"));
            // A numeric role takes precedence; without it the boolean manager flag picks RoleAdmin
            // or RoleUser, and a missing flag counts as false, giving RoleUser.
            if (data.has("role"))
                network.setRole(AccessRole.fromOrdinal(data.optInt("role")));
            else
                network.setRole(data.optBoolean("manager") ?
                        AccessRole.RoleAdmin : AccessRole.RoleUser);
            // The session token itself is kept out of the log.
            CasaLog.info("Login ok: network=" + network.getId() + " session=" + (network.getSession() != null ? "***" : "null") +
                    "keyID=" + network.getNetworkKeyId() + " role=" + network.getRole());
            if (callback != null)
                callback.onResult(Result.ResultOk, null);
        }
    }

    final CloudConnector connector;
    final ResultCallback callback;
    final Network2 network;
}
