/*
 * Posts the conflict checker to the UI thread unless its timer task is cleared or a check is still
 * running.
 */
package veldenia.ambi.pages;

import java.util.TimerTask;

class UiPollingTask extends TimerTask {

	final ConflictChecker page;

	UiPollingTask(ConflictChecker page) {

		this.page = page;

	}

	@Override
	public void run() {

		if (this.page.timerTask == null || this.page.checking) {
			return;
		}

		this.page.checking = true;
		this.page.getActivity().runOnUiThread(this.page);

	}

}
