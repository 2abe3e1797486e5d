package veldenia.ambi.gateway.cloud;

import java.net.URL;

import veldenia.ambi.model.Site;
import veldenia.ambi.util.CasaLog;

/**
 * Sends the changed site as JSON with the account session.
 */
class ModifySite implements ConnectionAction {
    final CloudConnector connector;
    final Site site;
    final ResultCallback callback;

    ModifySite(CloudConnector connector, Site site, ResultCallback callback) {
        this.connector = connector;
        this.site = site;
        this.callback = callback;
    }

    @Override
    public void execute(boolean connected) {
        if (!connected) {
            if (callback != null) callback.onResult(Result.ResultNoConnection, null);
            return;
        }
        try {
            CloudRequest request = new CloudRequest(new URL(connector.baseUrl, "site/" + site.getSiteId()), connector);
            request.setMethod("PUT");
            request.setUserId(connector.domain.getUser().getSession());
            request.setJsonBody(site.toJson());
            request.setResponseListener(new NoContentCallback(connector, callback));
            request.setErrorListener(new FailureCallback(connector, callback));
            request.send();
        } catch (Exception e) {
            CasaLog.error("modifySite got:" + e, e);
            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }
}
