/*
 * A timer task that, on each tick, posts the upgrade page to the UI thread to run.
 */
package veldenia.ambi.pages;

import java.util.TimerTask;

class PollingTask extends TimerTask {
	
	final ExtendedUpgradePage page;
	
	PollingTask(ExtendedUpgradePage page) {
		
		this.page = page;
	}
	
	@Override
	public void run() {
		
		page.getCasa().runOnUiThread(page);
	}
}
