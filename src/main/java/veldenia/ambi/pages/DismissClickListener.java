package veldenia.ambi.pages;

import android.content.DialogInterface;

/**
 * Cancel in the blinker's message stops the blinking.
 */
class DismissClickListener implements DialogInterface.OnClickListener {
    final LampBlinker owner;

    DismissClickListener(LampBlinker owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.stop();
    }
}
