/*
 * Confirm button of the conflict dialog: asks the checker's network to reconnect, and
 * UiRunCallback then DelayedRunnable handle the outcome on the UI thread.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ConflictChecker owner;

    ConfirmClickListener(ConflictChecker conflictChecker) {
        this.owner = conflictChecker;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        this.owner.network.reconnect(new UiRunCallback(this));
    }
}
