/*
 * Reports failure to the owning NetworkUpdater whenever any button of its dialog is pressed.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    CancelClickListener(NetworkUpdater owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.onFailed();
    }

    final NetworkUpdater owner;
}
