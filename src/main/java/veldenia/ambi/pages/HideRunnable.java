package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.ResultListener;

/**
 * Fades out the sync feedback overlay, then tells the listener.
 */
class HideRunnable implements Runnable {
	final SyncFeedback feedback;
	final ResultListener listener;

	HideRunnable(SyncFeedback feedback, ResultListener listener) {
		this.feedback = feedback;
		this.listener = listener;
	}

	@Override
	public void run() {
		feedback.hideNow();
		if (listener != null) {
			listener.onResult(true);
		}
	}
}
