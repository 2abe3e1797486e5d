/*
 * Dialog button listener that reports failure to its NetworkUpdater whichever button was pressed.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class DialogCloseListener2 implements DialogInterface.OnClickListener {
    final NetworkUpdater owner;
    DialogCloseListener2(NetworkUpdater owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.onFailed();
    }
}
