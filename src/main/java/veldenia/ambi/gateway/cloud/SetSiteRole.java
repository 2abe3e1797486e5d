package veldenia.ambi.gateway.cloud;

import java.net.URL;

import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Site;
import veldenia.ambi.util.CasaLog;

/**
 * Adds the user to the site, or to the network when there is no site. A network request uses
 * the network session, a site request the account session.
 */
class SetSiteRole implements ConnectionAction {
    final CloudConnector connector;
    final Site site;
    final Network2 network;
    final String userId;
    final ResultCallback callback;

    SetSiteRole(CloudConnector connector, Site site, Network2 network, String userId, ResultCallback callback) {
        this.connector = connector;
        this.site = site;
        this.network = network;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void execute(boolean connected) {
        if (!connected) {
            if (callback != null) callback.onResult(Result.ResultNoConnection, null);
            return;
        }
        try {
            URL url = new URL(connector.baseUrl, (site != null ? "site/" + site.getSiteId() : "network/" + network.getId()) + "/user/" + userId);
            CloudRequest request = new CloudRequest(url, connector);
            request.setMethod("PUT");
            if (site != null)
                request.setUserId(connector.domain.getUser().getSession());
            else
                request.setSession(network.getSession());
            request.clearBody();
            request.setResponseListener(new NoContentCallback(connector, callback));
            request.setErrorListener(new FailureCallback(connector, callback));
            request.send();
        } catch (Exception e) {
            CasaLog.error("setSiteRole got:" + e, e);
            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }
}
