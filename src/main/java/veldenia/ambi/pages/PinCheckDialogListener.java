/*
 * Handles the PIN dialog for a network by parsing the typed text as a base-10 integer and
 * comparing it with the expected PIN. On a match the network is erased when it has an id and
 * removed otherwise. On a mismatch the selection is cleared and the reset dialog is shown again
 * for the same view.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import veldenia.ambi.model.Network2;
import veldenia.ambi.util.UiUtils;

/**
 * Listener that checks the entered PIN against the expected one.
 */
class PinCheckDialogListener implements DialogInterface.OnClickListener {
    final Network2 device;
    final int expectedPin;
    final EditText pinInput;
    final NetworkListPage owner;
    final View view;

    PinCheckDialogListener(NetworkListPage owner, EditText input, int expected, Network2 network, View view) {
        this.owner = owner;
        this.pinInput = input;
        this.expectedPin = expected;
        this.device = network;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so whichever button fires this listener runs the same
        // check.
        if (UiUtils.parseInt(this.pinInput.getText().toString(), 10) == this.expectedPin) {
            if (this.device.getId() != null) {
                this.owner.eraseNetwork(this.view);
            } else {
                this.owner.removeNetwork(this.view);
            }
        } else {
            UiUtils.clearSelection();
            this.owner.showResetDialog(this.view);
        }
    }
}
