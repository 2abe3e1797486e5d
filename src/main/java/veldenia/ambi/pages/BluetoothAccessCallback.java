/*
 * Refreshes the DALI range shown for the given device on the detail page, whatever the access
 * result; the success flag is ignored.
 */
package veldenia.ambi.pages;

import veldenia.ambi.dali.DaliDevice;
import veldenia.ambi.gateway.bluetooth.ResultListener;

class BluetoothAccessCallback implements ResultListener {

	final DaliDetailPage page;
	final DaliDevice network;

	BluetoothAccessCallback(DaliDetailPage page, DaliDevice network) {

		this.page = page;
		this.network = network;

	}

	@Override
	public void onResult(boolean success) {

		this.page.updateDaliRange(this.network);

	}

}
