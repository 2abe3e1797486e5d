/*
 * Connection action that sets a user's role on a network or site through a PUT request to the
 * cloud. When run with connected true it builds the URL from the target id and role ordinal,
 * authenticates with the network session or the user uuid, and sends the email and the device name
 * as JSON. SetNetworkRoleSuccess and RoleFailureCallback handle the reply.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.AccessControl;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;

import java.net.URL;

import org.json.JSONObject;

class SiteRoleModifier implements ConnectionAction {

    SiteRoleModifier(CloudConnector connector, Network2 network, AccessControl site, AccessRole role, String email, ResultCallback callback) {
        this.connector = connector;
        this.network = network;
        this.site = site;
        this.role = role;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public void execute(boolean connected) {
        // Without a connection nothing is sent and the caller gets ResultNoConnection.
        if (connected) {
            try {
                // With a network the path is network/<id>/role/<ordinal>, otherwise
                // site/<id>/role/<ordinal>; for example role ordinal 2 on site 7 gives
                // site/7/role/2, resolved against baseUrl.
                URL url = new URL(connector.baseUrl, (network != null ? "network/" : "site/") + site.getId() + "/role/" + role.ordinal());
                CloudRequest request = new CloudRequest(url, connector);
                request.setMethod("PUT");

                // Network requests carry the network session; site requests carry the current
                // user's uuid instead.
                if (network != null)
                    request.setSession(network.getSession());
                else
                    request.setUserId(connector.domain.getUser().getUuid());

                JSONObject body = new JSONObject();

                body.put("email", email);
                body.put("token", connector.domain.getDeviceName());

                request.setJsonBody(body);
                request.setResponseListener(new SetNetworkRoleSuccess(this));
                request.setErrorListener(new RoleFailureCallback(this));
                request.send();
            } catch (Exception e) {
                CasaLog.error("modifySiteRole got:" + e, e);
                if (callback != null)
                    callback.onResult(Result.ResultFailed, null);
            }
        } else if (callback != null)
            callback.onResult(Result.ResultNoConnection, null);
    }

    final CloudConnector connector;
    final Network2 network;
    final AccessControl site;
    final AccessRole role;
    final String email;
    final ResultCallback callback;
}
