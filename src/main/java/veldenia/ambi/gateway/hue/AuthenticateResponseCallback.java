/*
 * Response listener for a Hue bridge authentication request: it reads the first element of the
 * JSON array reply and reports success with the returned username, or failure with the error
 * object's text.
 */
package veldenia.ambi.gateway.hue;

import veldenia.ambi.gateway.cloud.ResponseListener;
import veldenia.ambi.util.CasaLog;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthenticateResponseCallback implements ResponseListener {
    AuthenticateResponseCallback(HueGateway gateway, AuthenticationCallback callback) {
        this.gateway = gateway;
        this.callback = callback;
    }

    @Override
    public void onResponse(int status, Object body) {
        // A body that is not a non-empty JSON array, or whose first element holds neither success
        // nor error, produces no callback at all.
        if (body instanceof JSONArray) {
            JSONArray root = (JSONArray)body;
            if (root.length() > 0) {
                JSONObject data = root.optJSONObject(0);
                // Only the first array element is examined; success is checked before error, so an
                // element holding both counts as success.
                JSONObject o = (data != null) ? data.optJSONObject("error") : null;
                JSONObject s = (data != null) ? data.optJSONObject("success") : null;
                if (s != null) {
                    String username = s.optString("username");
                    // The username is the bridge's access key and is kept out of the log.
                    CasaLog.info(this + "Authenticated");
                    if (callback != null)
                        callback.onAuthenticated(true, username);
                } else if (o != null) {
                    CasaLog.info(this + "authenticate error " + o);
                    // The whole error object is passed on as JSON text, not only its description
                    // field.
                    String message = o.toString();
                    if (callback != null)
                        callback.onAuthenticated(false, message);
                }
            }
        }
    }

    final HueGateway gateway;
    final AuthenticationCallback callback;
}
