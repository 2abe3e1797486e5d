/*
 * On a successful manager-access result, the grid page checks the given network for a firmware
 * upgrade; on failure the result is only logged.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.CasaLog;

class AddNetworkAccessCallback implements ResultListener {

	final UnitGridPage page;
	final Network2 network;

	AddNetworkAccessCallback(UnitGridPage page, Network2 network) {

		this.page = page;
		this.network = network;

	}

	@Override
	public void onResult(boolean success) {

		if (success) {
			this.page.checkFirmwareUpgrade(this.network);
		} else {
			CasaLog.info("add network failed to get manager access");
		}

	}

}
