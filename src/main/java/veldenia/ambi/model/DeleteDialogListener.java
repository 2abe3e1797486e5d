/*
 * Dialog button handler that, whichever button was pressed, hides the soft keyboard and then
 * passes the stored name and listener to the owning Network2's fetchOrRenameThen.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.util.UiUtils;

class DeleteDialogListener implements DialogInterface.OnClickListener {
    final ResultListener device;
    final String name;
    final Network2 owner;

    DeleteDialogListener(Network2 owner, String name, ResultListener device) {
        super();
        this.owner = owner;
        this.name = name;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideKeyboard();
        owner.fetchOrRenameThen(name, device);
    }
}
