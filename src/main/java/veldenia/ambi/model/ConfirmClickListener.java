/*
 * A dialog click handler that closes the progress indicator and then asks its Network2 owner to
 * show the reset-password dialog. It passes along the stored name and the result listener.
 */
package veldenia.ambi.model;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.util.UiUtils;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final Network2 owner;
    final String name;
    final ResultListener callback;

    ConfirmClickListener(Network2 owner, String name, ResultListener callback) {
        this.owner = owner;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The progress indicator is dismissed first so it does not stay over the new dialog.
        UiUtils.dismissProgress();
        owner.showResetPasswordDialog(name, callback);
    }
}
