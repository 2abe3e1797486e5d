/*
 * Handles a feedback send result on the calling thread: it restores the form, then closes the page
 * on ResultOk or shows a long failure toast otherwise.
 */
package veldenia.ambi.pages;

import android.widget.Toast;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

class FeedbackSendTask implements Runnable {
	final CloudUiCallback owner;
	final Result result;

	FeedbackSendTask(CloudUiCallback cloudUiCallback, Result result) {
		this.owner = cloudUiCallback;
		this.result = result;
	}

	@Override
	public void run() {
		// The form is restored for both outcomes, before the page may close.
		owner.owner.restoreForm();
		if (result == Result.ResultOk)
			UiUtils.closePage(owner.owner.getCasa(), owner.owner.getParentPopup(), owner.owner);
		else Toast.makeText(owner.owner.getCasa(), R.string.feedback_sendFailed, Toast.LENGTH_LONG).show();
	}
}
