/*
 * Completes site creation. A JSONObject response supplies the site's uuid as its id (null if the
 * key is absent), the site is added to the domain's profiles, and it is returned with ResultOk.
 * Any other response reports ResultFailed.
 */
package veldenia.ambi.gateway.cloud;

import org.json.JSONObject;

class CreateSiteSuccess implements ResponseListener {
	final CreateSiteTask owner;

	CreateSiteSuccess(CreateSiteTask owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(int status, Object response) {
		if (response instanceof JSONObject) {
			JSONObject json = (JSONObject)response;
			owner.site.setSiteId(json.optString("uuid", null));
			owner.connector.domain.addProfile(owner.site);
			ResultCallback cb = owner.callback;
			if (cb != null) cb.onResult(Result.ResultOk, owner.site);
		} else {
			ResultCallback cb = owner.callback;
			if (cb != null) cb.onResult(Result.ResultFailed, null);
		}
	}
}
