/*
 * Applies a cloud save result to the site model on the UI thread. A successful result carrying a
 * JSONObject is rebuilt into a Site, which is copied into the model only if it differs, and the
 * domain is then notified. Any other result shows the site load error on the owning page.
 */
package veldenia.ambi.pages;

import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.model.Site;
import veldenia.ambi.util.UiUtils;

/**
 * Runnable for the save operation to run on UI thread.
 */
class CloudSaveRunnable implements Runnable {
    final Object data;
    final SceneSaveCallback owner;
    final Result result;

    CloudSaveRunnable(SceneSaveCallback owner, Result result, Object data) {
        this.owner = owner;
        this.result = result;
        this.data = data;
    }

    @Override
    public void run() {
        if (this.result == Result.ResultOk && (this.data instanceof JSONObject)) {
            JSONObject config = (JSONObject) this.data;
            try {
                // The payload is given the model's site id so the rebuilt Site carries it; a
                // JSONException here is ignored and parsing goes on.
                config.put("id", this.owner.model.getSiteId());
            } catch (JSONException e) {
            }
            Site newSite = Site.fromJson(config, this.owner.model.getDomain(), true);
            if (!UiUtils.isSameSite(this.owner.model, newSite)) {
                this.owner.model.copyFrom(newSite);
            }
            // Fires even when the sites matched and nothing was copied.
            this.owner.model.getDomain().fire();
            return;
        }
        this.owner.owner.showSiteLoadError();
    }
}
