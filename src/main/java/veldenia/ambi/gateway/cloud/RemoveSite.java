package veldenia.ambi.gateway.cloud;

import java.net.URL;

import org.json.JSONObject;

import veldenia.ambi.model.Site;
import veldenia.ambi.util.CasaLog;

/**
 * Deletes the site with the account's password; on success the account forgets it.
 */
class RemoveSite implements ConnectionAction, ResponseListener {
    final CloudConnector connector;
    final Site site;
    final String password;
    final ResultCallback callback;

    RemoveSite(CloudConnector connector, Site site, String password, ResultCallback callback) {
        this.connector = connector;
        this.site = site;
        this.password = password;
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
            request.setMethod("DELETE");
            request.setUserId(connector.domain.getUser().getSession());
            JSONObject json = new JSONObject();
            json.put("password", password);
            json.put("token", connector.domain.getDeviceName());
            request.setJsonBody(json);
            request.setResponseListener(this);
            request.setErrorListener(new FailureCallback(connector, callback));
            request.send();
        } catch (Exception e) {
            CasaLog.error("removeSite got:" + e, e);
            if (callback != null) callback.onResult(Result.ResultFailed, null);
        }
    }

    @Override
    public void onResponse(int status, Object response) {
        connector.domain.getUser().removeSite(site);
        if (callback != null) callback.onResult(Result.ResultOk, site);
    }
}
