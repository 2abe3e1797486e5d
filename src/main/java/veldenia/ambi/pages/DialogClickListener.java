/*
 * Treats a click on any dialog button as cancellation of the NetworkUpdater, whichever button was
 * pressed.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class DialogClickListener implements android.content.DialogInterface.OnClickListener {
	final NetworkUpdater owner;

	DialogClickListener(NetworkUpdater networkUpdater) {
		owner = networkUpdater;
	}

	@Override public void onClick(DialogInterface dialog, int which) {
		owner.onCancelled();
	}
}
