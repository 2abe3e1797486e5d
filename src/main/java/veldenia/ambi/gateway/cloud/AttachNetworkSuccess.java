/*
 * Only an Integer response is acted on, and it becomes the network's new revision. The current
 * user then gets a RoleAdmin AccessControl for the network, with the network itself set as its
 * certificate. The site adds the network, and the callback, if set, gets ResultOk.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.AccessControl;
import veldenia.ambi.model.AccessRole;

class AttachNetworkSuccess implements ResponseListener {
	final AttachNetworkTask owner;

	AttachNetworkSuccess(AttachNetworkTask owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(int status, Object response) {
		if (response instanceof Integer) {
			int revision = (Integer)response;
			owner.network.setRevision(revision);
			AccessControl control = new AccessControl(owner.network.getId(), owner.network.name(), AccessRole.RoleAdmin);
			control.setCertificate(owner.network);
			owner.connector.domain.getUser().addNetworkAccess(control);
			owner.site.addNetwork(owner.network);
			if (owner.callback != null) owner.callback.onResult(Result.ResultOk, null);
		}
	}
}
