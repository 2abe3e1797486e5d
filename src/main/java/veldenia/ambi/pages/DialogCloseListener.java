package veldenia.ambi.pages;

import android.content.DialogInterface;

/**
 * Cancel in the blinker's naming dialog stops the blinking.
 */
class DialogCloseListener implements DialogInterface.OnClickListener {
    final LampBlinker owner;

    DialogCloseListener(LampBlinker owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.stop();
    }
}
