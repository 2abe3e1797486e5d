/*
 * Dialog button handler that, whichever button was pressed, calls the owning Network2's
 * fetchOrWithScreenName with the stored listener and false.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final ResultListener device;
    final Network2 owner;

    ConfirmDialogListener(Network2 owner, ResultListener device) {
        super();
        this.owner = owner;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.fetchOrWithScreenName(device, false);
    }
}
