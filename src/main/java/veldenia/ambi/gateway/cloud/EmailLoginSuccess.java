/*
 * Turns a login response into local networks. The response must be a non-empty JSONArray; anything
 * else, including an empty array, gives the callback ResultFailed. Each object entry names a
 * network, which is looked up in the domain or created and added, and then refreshed from the
 * entry's fields. The callback still gets ResultOk if no entry was an object.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.NetworkType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.StateListener;

import org.json.JSONArray;
import org.json.JSONObject;

class EmailLoginSuccess implements ResponseListener {
	final EmailLoginTask owner;

	EmailLoginSuccess(EmailLoginTask owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(int status, Object response) {
        ResultCallback cb;
		Result result;
        if ((response instanceof JSONArray) && ((JSONArray)response).length() > 0) {
        	JSONArray array = (JSONArray) response;
            for (int i = 0; i < array.length(); i++) {
            	JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    Network2 network;
                    String id = entry.optString("network", null);
					network = owner.connector.domain.findNetworkById(id);
                    if (network == null) {
                        network = owner.connector.domain.createNetwork();
                        network.setId(id);
						owner.connector.domain.addNetwork(network);
                    }
                    network.setUserLogin(owner.password);
                    network.setSessionValue(entry.optString("session", null));
                    // optInt yields 0 when keyID, role or type is absent from the entry.
                    network.setKeyId(entry.optInt("keyID"));
                    network.setRole(AccessRole.fromOrdinal(entry.optInt("role")));
                    // A present manager flag overrides the role just set. For example, role 2 with
                    // manager false ends as RoleUser.
                    if (entry.opt("manager") != null) {
                        network.setRole(entry.optBoolean("manager") ? AccessRole.RoleAdmin : AccessRole.RoleUser);
                    }
                    network.setName(entry.optString("name", null));
                    network.setType(NetworkType.fromIndex(entry.optInt("type")));
                    // The revision restarts at 0 and the state listener is cleared on every login,
                    // including for networks that were already known.
                    network.setRevision(0);
                    network.setStateListener((StateListener)null);
                }
            }
            cb = owner.callback;
            result = Result.ResultOk;
        } else {
            cb = owner.callback;
            result = Result.ResultFailed;
        }
        if (cb != null) cb.onResult(result, null);
    }
}
